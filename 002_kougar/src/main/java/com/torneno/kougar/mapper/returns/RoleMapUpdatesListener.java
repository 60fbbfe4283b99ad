/*
 * Callback receiving raw role-map updates taken from a result envelope.
 */
package com.torneno.kougar.mapper.returns;

public interface RoleMapUpdatesListener {
    void onRoleMapUpdate(final Object rawRoleMapUpdateResult, final ReturnConversionMap returnConversionMap);
}
