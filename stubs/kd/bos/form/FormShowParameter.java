/* Stand-in for the host platform's form show parameter: the app ids a form was opened with. */
package kd.bos.form;

public class FormShowParameter {

    private String appId;

    private String serviceAppId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }
}
