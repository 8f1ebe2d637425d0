/* Stand-in for the host platform's form view: a plain holder of the page id, entity, show parameter,
 * data entity and registered services. */
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class FormView implements IFormView {

    private final String pageId;

    private String entityId;

    private final FormShowParameter formShowParameter = new FormShowParameter();

    private DynamicObject dataEntity;

    private final Map<Class<?>, Object> services = new HashMap<>();

    public FormView(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return () -> dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public <T> void addService(Class<T> type, T service) {
        services.put(type, service);
    }
}
