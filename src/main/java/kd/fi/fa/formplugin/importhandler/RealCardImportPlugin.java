/*
 * Passes each imported row's model, cast to a bill model, to a new handler.
 */
package kd.fi.fa.formplugin.importhandler;

import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillModel;

/**
 * 实物卡片引入插件：每行引入后交给 RealCardImportHandler 校验并填充默认值；校验不通过时抛出的异常使该行引入失败。
 */
public class RealCardImportPlugin extends AbstractFormPlugin {

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        // A new handler for each row carries no state over from earlier rows. The cast needs the
        // form's model to be a BillModel.
        new RealCardImportHandler().handleImport((BillModel) getModel());
    }
}
