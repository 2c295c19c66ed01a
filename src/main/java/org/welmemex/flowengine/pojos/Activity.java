/*
 * Maps an XML Activity element to the class name held in its required className attribute.
 */
package org.welmemex.flowengine.pojos;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Activity")
public class Activity {
    @Attribute(name = "className")
    private String className;

    public String getClassName() {
        return className;
    }
}
