// Stand-in for the host platform: a form with its plug-ins, data model, page cache, visibility per key,
// parent, the last form shown, and the tips shown.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;

public class FormView implements IFormView {

    private final IFormView parentView;
    private final List<AbstractWorkflowPlugin> plugins = new ArrayList<>();
    private final DataModel model = new DataModel();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private FormShowParameter shownForm;
    private final List<String> tips = new ArrayList<>();

    public FormView(IFormView parentView) {
        this.parentView = parentView;
    }

    /** Binds a plug-in to this form. */
    public void addPlugin(AbstractWorkflowPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /** Whether the key was last made visible; null when never set. */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    /** The control made before for the key; else the one a plug-in hands out; else a panel of the form. */
    @Override
    public Control getControl(String key) {
        return controls.computeIfAbsent(key, k -> {
            OnGetControlArgs args = new OnGetControlArgs(k);
            plugins.forEach(plugin -> plugin.onGetControl(args));
            if (args.getControl() != null) {
                return args.getControl();
            }
            Container container = new Container();
            container.setKey(k);
            return container;
        });
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForm = parameter;
    }

    public FormShowParameter getShownForm() {
        return shownForm;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    /** The last tip shown; null when none. */
    public String getTip() {
        return tips.isEmpty() ? null : tips.get(tips.size() - 1);
    }

    /** Every tip shown, in order. */
    public List<String> getTips() {
        return tips;
    }
}
