/*
 * Builds a bean class on the fly from the query rows, then hands that class and the same rows to
 * the inherited bean converter to fill in. Each row is read as a property name in slot 0 and a
 * value in slot 1, and the value's runtime class picks the property type.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Provides the API Functions facility for synthesizing Beans for returned data.
 */
public class SyntheticBeanReturnConverter extends BeanReturnConverter {

    private static final Logger LOG = Logger.getLogger( SyntheticBeanReturnConverter.class );

    @Override
    public Object convert( Class returnType, List rows, ReturnConversionMap conversionMap ) throws ReturnException {

        if ( LOG.isDebugEnabled() ) {
            LOG.debug( "attempting bean synthesis for return value <" + rows + ">" );
        }

        int n = rows.size();
        String[] propertyNames = new String[n];
        Class[] propertyValueClasses = new Class[n];

        for ( int i = 0; i < n; i++ ) {
            Object[] row = (Object[]) rows.get( i );
            propertyNames[i] = (String) row[0];
            // A null value shows no type, so the property becomes Object; a List stands for a
            // nested record and becomes Bean; any other value keeps its own class, so an Integer
            // value gives an Integer property.
            propertyValueClasses[i] = row[1] == null ? Object.class : row[1] instanceof List ? Bean.class
                : row[1].getClass();
        }

        // The synthesized class, not the caller's returnType, is passed up as the target type for
        // the conversion.
        return super.convert( new BeanSynthesizer( propertyNames, propertyValueClasses ).beanClass(), rows,
            conversionMap );
    }

    @Override
    public Class getConversionClass() {
        return Bean.class;
    }

}
