/*
 * Routes both import events of the clear bill to one handler that the plugin keeps: it checks the
 * whole bill before the import and fills the model after it.
 */
package kd.fi.fa.formplugin.importhandler;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 清理单引入插件：引入前由 ClearBillImportHandler 校验整张单据，引入后由它按财务卡片重建分录。
 */
public class ClearBillImportPlugin extends AbstractFormPlugin {

    private final ClearBillImportHandler handler = new ClearBillImportHandler();

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        handler.beforeImporChecktData(getView(), e);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        // Runs once the imported data is in the model, so the handler rebuilds the entries from
        // the imported values.
        handler.setSourceData2Model(getModel());
    }
}
