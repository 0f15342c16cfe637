/*
 * Drives the lease change bill list. Filter-panel initialisation stores the linked organisation
 * container JSON in the page cache under "org" and then applies permission rules. The search and
 * F7 handlers read that same page cache. A toolbar item exports an import template workbook and
 * opens its download URL.
 */
package kd.fi.fa.formplugin.lease;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.utils.FaFormPermissionUtil;
import kd.fi.fa.utils.FaFormUtils;

/**
 * 租赁变更列表
 */
public class LeaseChangeListPlugin extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(LeaseChangeListPlugin.class);

    @Override
    public void filterContainerInit(FilterContainerInitArgs args){
        super.filterContainerInit(args);
        try {
            //组织权限管控
            String jsonString=FaFormUtils.linkOrgContainerInit(this.getPageCache(),this.getView(),"org");
            this.getPageCache().put("org",jsonString);
        } catch (IOException e) {
            // An IOException is only logged, so the permission setup below still runs even when no
            // "org" entry was written.
            logger.error(ThrowableHelper.toString(e));
        }
        FaFormPermissionUtil.filterContainerInitV2(args, this.getPageCache(), this.getView().getPageId());
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        FaFormPermissionUtil.filterContainerSearchClick(args, this.getPageCache());
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e){
        super.filterContainerBeforeF7Select(e);
        // F7 lookups inside the filter panel are limited by the permission rules of the lease
        // change bill entity.
        FaFormPermissionUtil.filterContainerBeforeF7SelectV2(e, this.getView().getPageId(), "fa_lease_change_bill");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the template-export item is handled here; any other item gets just the base-class
        // behaviour.
        if ("leasechange_excel".equals(evt.getItemKey())) {
            IFormView view = this.getView();
            LeaseChgExportUtil export = new LeaseChgExportUtil();
            // These six keys fix the first template columns in this order. export appends the
            // change-item numbers to this same list.
            List<String> fieldList = new ArrayList<>(16);
            fieldList.add("leasechg_billno");
            fieldList.add("leasechg_org.number");
            fieldList.add("leasechg_leasecontract.number");
            fieldList.add("leasechg_effectivedate");
            fieldList.add("leasechg_creator");
            fieldList.add("leasechg_remark");
            String url = export.export(fieldList, ResManager
                    .loadKDString("租赁变更单模板", "LeaseChangeListPlugin_0", "fi-fa-formplugin", new Object[0]),
                    null);
            export.openUrl(url, view);
        }
    }



}
