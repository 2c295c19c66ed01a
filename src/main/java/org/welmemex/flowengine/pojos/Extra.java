package org.welmemex.flowengine.pojos;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.welmemex.flowengine.enums.ExtraType;

/**
 * One intent extra of a stage or a goto stage. Without a type the value is put as a string.
 */
@Root(name = "Extra")
public class Extra {

	@Attribute(name = "key")
	private String key;

	@Attribute(name = "value")
	private String value;

	@Attribute(name = "type", required = false)
	private ExtraType type;

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public ExtraType getType() {
		return type;
	}
}
