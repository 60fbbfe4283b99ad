package com.torneno.kougar.mapper;

import com.torneno.kougar.mapper.parameters.TypeParameterConversion;
import com.torneno.kougar.mapper.returns.TypeReturnConversion;

/**
 * Resolves type conversions for the given type ids.
 *
 */
public interface TypeConverterResolver {
    /**
     * Returns the conversion to use for the input parameters, based on the input rowId
     * @param rowId is the id of the type corresponding to the input object
     * @return the TypeParameterConversion object that can be used
     */
    TypeParameterConversion getParameterTypeConverter(Long rowId) throws Exception;

    /**
     * Returns the conversion to use for the result objects, based on the input rowId
     * @param rowId is the id of the type corresponding to the result object
     * @return the TypeReturnConversion object that can be used
     */
    TypeReturnConversion getReturnTypeConverter(Long rowId) throws Exception;
}
