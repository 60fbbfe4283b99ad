/*
 * Converts to an interface type by creating a concrete class for it once, through BeanSynthesizer,
 * and letting BeanReturnConverter fill instances of it; the interface is reported as the
 * conversion class.
 */
package com.torneno.kougar.mapper.returns;

class BeanInterfaceReturnConverter extends BeanReturnConverter {
  private Class interfaceType;
  private Class beanClass;

  BeanInterfaceReturnConverter (Class interfaceType) {
    this.beanClass = new BeanSynthesizer (interfaceType).beanClass ();
    this.interfaceType = interfaceType;
  }

  protected Object instantiateConcreteClass (Class type)
    throws IllegalAccessException, InstantiationException {

    return beanClass.newInstance ();
  }

  public Class getConversionClass () {
    return interfaceType;
  }
}
