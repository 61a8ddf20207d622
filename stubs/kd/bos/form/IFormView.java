// Stand-in for the host platform: what a plug-in asks of its form.
package kd.bos.form;

import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    void setVisible(Boolean visible, String... keys);

    Control getControl(String key);

    void showForm(FormShowParameter parameter);

    IFormView getParentView();

    PageCache getPageCache();

    DataModel getModel();

    void showTipNotification(String message);
}
