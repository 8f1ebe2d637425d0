/* Stand-in for the host platform's form view: the open form's entity, show parameter, data model
 * and the services registered on it. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T> void addService(Class<T> type, T service);
}
