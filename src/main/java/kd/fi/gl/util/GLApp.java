/*
 * Gives the GL module name, which is passed as the resource module when localized texts are
 * loaded.
 */
package kd.fi.gl.util;

/**
 * 总账应用信息
 */
public class GLApp {

    public static final GLApp instance = new GLApp();

    /**
     * @return 总账微服务的资源模块
     */
    public String mServiceModule() {
        return "fi-gl-mservice";
    }
}
