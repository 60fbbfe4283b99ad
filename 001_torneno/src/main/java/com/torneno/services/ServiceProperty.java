package com.torneno.services;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Simple POJO class to describe a property of a service, used by ServiceInfo. **/
@Deprecated
public class ServiceProperty implements Cloneable {
    private String name;
    private String value;

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @XmlAttribute
    public String getValue() {
        return value;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
