/*
 * Declares two no-argument callbacks, one for a granted outcome and one for a denied outcome.
 */
package com.melreno.timetrack.marshmallowpermissions;

public interface PermissionResult {
    public void permissionGranted();
    public void permissionDenied();
}
