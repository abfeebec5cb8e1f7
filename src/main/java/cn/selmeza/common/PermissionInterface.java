/*
 * CommonApp calls the first or last method before returning, and the middle one later after a
 * request.
 */
package cn.selmeza.common;

public interface PermissionInterface {
    void onAlreadyGetAllPermissionsOrInColdTime();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onWaitPermissionsResult();
}
