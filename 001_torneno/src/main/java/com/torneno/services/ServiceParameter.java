/*
 * Holds a parameter's type and value strings, bound from XML attributes; ServiceManager rewrites
 * the value for each engine shard.
 */
package com.torneno.services;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Simple POJO class to describe a parameter, used by ServiceInfo. **/
@Deprecated
public class ServiceParameter implements Cloneable {
    private String type;
    private String value;

    public void setType(String type) {
        this.type = type;
    }

    @XmlAttribute
    public String getType() {
        return type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @XmlAttribute
    public String getValue() {
        return value;
    }

    /**
     * Shallow copy suffices because both fields are strings; setters on the copy leave the
     * original unchanged.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
