/*
 * Maps the root UnitFlowDefinitions element: a required id attribute, an optional Properties map
 * and an inline list of Flow elements.
 */
package org.welmemex.flowengine.pojos;

import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root(name = "UnitFlowDefinitions")
public class FlowDefinitions {

    @Attribute
    private String id;

    /**
     * Each Property entry supplies its key and value as attributes, and when Properties is absent
     * the map may stay null.
     */
    @ElementMap(name = "Properties", attribute = true, entry = "Property", key = "key", value = "value", required = false)
    private Map<String, String> properties;

    @ElementList(inline = true)
    private List<Flow> unitFlows;


    public Map<String, String> getProperties() {
        return properties;
    }

    public List<Flow> getUnitFlows() {
        return unitFlows;
    }

    public String getId() {
        return id;
    }
}
