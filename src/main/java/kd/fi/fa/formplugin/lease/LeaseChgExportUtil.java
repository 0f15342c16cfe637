/*
 * Builds an Excel import template for lease change bills with Apache POI and hands it to the
 * browser as a temporary download. export creates one sheet and writes a title row (0) and an
 * instruction row (1). It then writes field keys in row 2 and their captions in row 3. Finally it
 * serialises the workbook to memory and stores it in the temporary file cache, returning the URL
 * that openUrl passes to the client. Column keys come from the caller's list plus every change
 * item whose topic is the lease contract, resolved against lease contract metadata. Entry
 * properties become column blocks placed after the plain columns, and combo fields get drop-down
 * validation.
 */
package kd.fi.fa.formplugin.lease;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.fa.cache.CacheHelper;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 租赁变更单导出excel
 */

public class LeaseChgExportUtil {

    /**
     * Queues an openUrl action on the client view proxy, so the client opens the download URL once
     * the current request returns.
     */
    public void openUrl(String url, IFormView formView) {
        IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
        proxy.addAction("openUrl", url);
    }

    /**
     * 对生成excel操作
     */
    public String export(List<String> fieldList, String caption, List<Long> exportDataId) {
        // A fresh workbook is built on each call, so nothing is shared between exports. The single
        // sheet is always named sheet1.
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet("sheet1");

        // Width 20 is measured in characters. The default row height is in twips, so 400 gives
        // 20-point rows.
        sheet.setDefaultColumnWidth(20);
        sheet.setDefaultRowHeight((short) (400));

        // Rows 0 and 1 must exist before setTable runs, because setTable reads row 0 back with
        // getRow(0) to place entry names above their column blocks.
        setTableHead(wb, sheet);
        DynamicObjectCollection dataRows = null;

        setTable(wb, sheet, fieldList, dataRows);

        // IO failures while writing or caching are rethrown as a business exception carrying the
        // stack trace text, so no URL is returned on failure.
        try {
            return writeFile(wb, caption);
        } catch (IOException e) {
            throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * 设置导入模板表头
     */
    private void setTableHead(XSSFWorkbook wb, XSSFSheet sheet) {
        // Row 0 carries the bill title in the column style. Row 1 carries the import instructions
        // in a red font.
        XSSFCellStyle style = getColumnStyle(wb);

        XSSFCellStyle style1 = wb.createCellStyle();
        XSSFFont font1 = wb.createFont();
        font1.setFontName(ResManager.loadKDString("宋体", "leaseChgExportUtil_0", "fi-fa-formplugin", new Object[0]));
        font1.setFontHeightInPoints((short) 12);
        font1.setColor(IndexedColors.RED.index);
        style1.setFont(font1);

        XSSFRow row = sheet.createRow((short) 0);
        XSSFRow row1 = sheet.createRow((short) 1);
        // 1200 twips makes the instruction row 60 points tall, three times the 20-point default
        // set in export.
        row1.setHeight((short) (1 * 1200));

        XSSFCell cell = row.createCell((short) (0));
        XSSFCell cell1 = row1.createCell((short) (0));

        // The title cell holds a caption and the bill entity key, separated by " # ".
        cell.setCellValue(ResManager.loadKDString("租赁变更单 # fa_lease_change_bill", "leaseChgExportUtil_1", "fi-fa-formplugin", new Object[0]));
        cell.setCellStyle(style);

        cell1.setCellValue(ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求"
                + "2、红色带星号（*）的字段为必录字段"
                + "3、第二行第一个单元格输入#SetNULL，启用单元格输入NULL清空字段\"",
                "leaseChgExportUtil_2", "fi-fa-formplugin", new Object[0]));
        cell1.setCellStyle(style1);
    }

    /**
     * 设置导入模板表格
     *
     * @param dataRows 导出数据，当前未使用
     */
    private void setTable(XSSFWorkbook wb, XSSFSheet sheet, List<String> fieldList,
                          DynamicObjectCollection dataRows) {
        // 字段
        XSSFCellStyle style = getColumnStyle(wb);

        // 字段说明
        XSSFCellStyle style1 = wb.createCellStyle();
        // The grey solid fill marks the caption row, matching the row-1 instruction that points to
        // the grey title row.
        style1.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style1.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        XSSFFont font1 = wb.createFont();
        font1.setFontName("Calibri");
        font1.setFontHeightInPoints((short) 11);
        style1.setFont(font1);

        // Row 2 holds the field keys and row 3 the captions. A given column index always refers to
        // the same field in both rows.
        XSSFRow row = sheet.createRow((short) 2);
        XSSFRow row1 = sheet.createRow((short) 3);

        // 构造工作表数据
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("fa_lease_contract");
        // Keys are resolved against lease contract properties. A key that is not a contract
        // property yields null and is handled only by the switch below.
        DataEntityPropertyCollection propertyCol = dataEntityType.getProperties();

        // Every change item whose topic is the lease contract adds its number as an extra column
        // key. These numbers are appended to the caller's list, so the list passed to export
        // grows. The map's iteration order sets their column order.
        QFilter qchangeType = new QFilter("topic", "=", "fa_lease_contract");
        Map<Object, DynamicObject> changeitemCol = BusinessDataServiceHelper
                .loadFromCache("fa_change_item", new QFilter[]{qchangeType});
        for (Map.Entry<Object, DynamicObject> dy : changeitemCol.entrySet()) {
            DynamicObject value = dy.getValue();
            String number = value.getString("number");
            fieldList.add(number);
        }

        List<String> importEntryList = new ArrayList<>(1);
        // index advances only for non-entry keys, so deferred entry keys leave no gap in rows 2
        // and 3.
        int index = 0;

        // 列数据写表头标题
        for (int i = 0; i < fieldList.size(); i++) {
            String number = fieldList.get(i);

            DynamicProperty property = (DynamicProperty) propertyCol.get(number);

            // 收集导出的分录字段
            if ((null != property) && (property instanceof EntryProp)) {
                importEntryList.add(property.getName());
            } else {
                XSSFCell cell = row.createCell((short) (index));
                cell.setCellStyle(style);

                XSSFCell cell1 = row1.createCell((short) (index));
                cell1.setCellStyle(style1);

                // Each of the six fixed keys maps to a bill field name, and required ones get a
                // leading asterisk in the caption. A key that matches no case and no contract
                // property leaves both cells empty but still takes a column.
                switch (number) {
                    case "leasechg_billno":
                        cell.setCellValue("billno");
                        cell1.setCellValue(
                                ResManager.loadKDString("*单据编号", "leaseChgExportUtil_3", "fi-fa-formplugin"
                                        , new Object[0]));
                        break;
                    case "leasechg_org.number":
                        cell.setCellValue("org.number");
                        cell1.setCellValue(ResManager
                                .loadKDString("*资产组织", "leaseChgExportUtil_4", "fi-fa-formplugin",
                                        new Object[0]));
                        break;
                    case "leasechg_leasecontract.number":
                        cell.setCellValue("leasecontract.number");
                        cell1.setCellValue(
                                ResManager.loadKDString("*原合同", "leaseChgExportUtil_5", "fi-fa-formplugin",
                                        new Object[0]));
                        break;
                    case "leasechg_effectivedate":
                        cell.setCellValue("effectivedate");
                        cell1.setCellValue(ResManager
                                .loadKDString("*变更生效日", "leaseChgExportUtil_6", "fi-fa-formplugin",
                                        new Object[0]));
                        break;
                    case "leasechg_creator":
                        cell.setCellValue("creator");
                        cell1.setCellValue(
                                ResManager.loadKDString("创建人", "leaseChgExportUtil_7", "fi-fa-formplugin"
                                        , new Object[0]));
                        break;
                    case "leasechg_remark":
                        cell.setCellValue("remark");
                        cell1.setCellValue(ResManager
                                .loadKDString("备注", "leaseChgExportUtil_8", "fi-fa-formplugin",
                                        new Object[0]));
                        break;
                    default:
                        break;
                }

                // For a contract property, both cells are overwritten with a changeitems_ key and
                // a prefixed caption. A base data property p yields changeitems_p.number; any
                // other property p yields changeitems_p.
                if (property != null) {
                    String changeitems = "changeitems_";
                    String changeName = ResManager
                            .loadKDString("可变更项目_", "leaseChgExportUtil_9", "fi-fa-formplugin",
                                    new Object[0]);
                    //基础资料字段和普通字段
                    if (property instanceof BasedataProp) {
                        String exportProp = changeitems + property.getName() + ".number";
                        LocaleString name = property.getDisplayName();
                        cell.setCellValue(exportProp);
                        cell1.setCellValue(changeName + name.getLocaleValue());
                    } else {
                        String exportProp = changeitems + property.getName();
                        LocaleString name = property.getDisplayName();
                        cell.setCellValue(exportProp);
                        cell1.setCellValue(changeName + name.getLocaleValue());
                    }
                }

                index++;
            }
        }
        // 列数据写表头分录
        for (String number : importEntryList) {
            //获取分录字段
            DynamicProperty property = (DynamicProperty) propertyCol.get(number);
            if (property instanceof EntryProp) {
                // getLastCellNum returns the last used index plus one, so this is the first free
                // column. For example, with plain columns 0 to 7, the entry block starts at 8. The
                // next entry reads it again after this block has grown.
                int lastCellNum = row.getLastCellNum();

                //分录名称
                String entryName = property.getName();

                DynamicObjectType entryPropType =
                        ((EntryProp) property).getDynamicCollectionItemPropertyType();
                DataEntityPropertyCollection entryProps = entryPropType.getProperties();

                // The entry name goes into row 0 above the block's first column, marking where
                // that entry's fields begin.
                XSSFRow topRow = sheet.getRow(0);

                XSSFCell entryCell = topRow.createCell((short) (lastCellNum));
                entryCell.setCellValue(entryName);
                entryCell.setCellStyle(style);

                // Only importable properties get a column. The type checks run in this order, so a
                // property matching an earlier branch never reaches a later one, and a property of
                // none of these types is skipped.
                for (IDataEntityProperty entry : entryProps) {
                    if (entry instanceof AmountProp) {
                        boolean importable = ((AmountProp) entry).isImportable();
                        if (!importable) {
                            continue;
                        }
                        String entryExportProp = entry.getName();
                        LocaleString name = entry.getDisplayName();

                        XSSFCell cell = row.createCell((short) (lastCellNum));
                        XSSFCell cell1 = row1.createCell((short) (lastCellNum));

                        cell.setCellValue(entryExportProp);
                        cell.setCellStyle(style);

                        cell1.setCellValue(name.getLocaleValue());
                        cell1.setCellStyle(style1);

                        lastCellNum++;
                    } else if (entry instanceof ComboProp) {
                        boolean importable = ((ComboProp) entry).isImportable();
                        if (!importable) {
                            continue;
                        }
                        String entryExportProp = entry.getName();
                        LocaleString name = entry.getDisplayName();

                        XSSFCell cell = row.createCell((short) (lastCellNum));
                        XSSFCell cell1 = row1.createCell((short) (lastCellNum));

                        cell.setCellValue(entryExportProp);
                        cell.setCellStyle(style);

                        cell1.setCellValue(name.getLocaleValue());
                        cell1.setCellStyle(style1);
                        //生成下拉列表项
                        int size = 10000;
                        // Each combo column gets an explicit-list validation built from the item
                        // display names in the current locale.
                        List<ValueMapItem> items = ((ComboProp) entry).getComboItems();
                        List<String> dropDownBoxList = new ArrayList<>(16);
                        for (ValueMapItem item : items) {
                            String localeValue = item.getName().getLocaleValue();
                            dropDownBoxList.add(localeValue);
                        }
                        String[] dropDownBoxArray = new String[dropDownBoxList.size()];
                        dropDownBox(sheet, size, lastCellNum, lastCellNum,
                                dropDownBoxList.toArray(dropDownBoxArray));
                        lastCellNum++;
                    } else if (entry instanceof BasedataProp) {
                        boolean importable = ((BasedataProp) entry).isImportable();
                        if (!importable) {
                            continue;
                        }
                        // Base data entry columns use the property name plus .number, the same
                        // suffix as plain base data columns.
                        String entryExportProp = entry.getName() + ".number";
                        LocaleString name = entry.getDisplayName();

                        XSSFCell cell = row.createCell((short) (lastCellNum));
                        XSSFCell cell1 = row1.createCell((short) (lastCellNum));

                        cell.setCellValue(entryExportProp);
                        cell.setCellStyle(style);

                        cell1.setCellValue(name.getLocaleValue());
                        cell1.setCellStyle(style1);

                        lastCellNum++;
                    } else if (entry instanceof FieldProp) {
                        boolean importable = ((FieldProp) entry).isImportable();
                        if (!importable) {
                            continue;
                        }
                        ((FieldProp) entry).isImportable();
                        String entryExportProp = entry.getName();
                        LocaleString name = entry.getDisplayName();

                        XSSFCell cell = row.createCell((short) (lastCellNum));
                        XSSFCell cell1 = row1.createCell((short) (lastCellNum));

                        cell.setCellValue(entryExportProp);
                        cell.setCellStyle(style);

                        cell1.setCellValue(name.getLocaleValue());
                        cell1.setCellStyle(style1);

                        lastCellNum++;
                    }
                }
            }
        }
    }

    //生成下拉列表项
    private void dropDownBox(XSSFSheet sheet, int size, int begincol, int endcol,
                             String[] dropDownBoxValue) {
        //设置数据有效性加载在哪个单元格上,四个参数分别是：起始行、终止行、起始列、终止列
        XSSFDataValidationHelper dvHelper = new XSSFDataValidationHelper(sheet);
        //设置下拉框内容
        XSSFDataValidationConstraint dvConstraint =
                (XSSFDataValidationConstraint) dvHelper.createExplicitListConstraint(dropDownBoxValue);
        // Rows and columns are zero-based and inclusive, so (1, 10000) spans 10000 rows. From
        // setTable, begincol equals endcol, which limits the list to one column.
        CellRangeAddressList addressList = new CellRangeAddressList(1, size, begincol, endcol);
        XSSFDataValidation validation =
                (XSSFDataValidation) dvHelper.createValidation(dvConstraint, addressList);
        sheet.addValidationData(validation);
    }

    private String writeFile(XSSFWorkbook wb, String formName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            // The whole workbook is buffered in memory. Its bytes are then wrapped as an input
            // stream for the temporary file cache, which returns the download URL.
            wb.write(outStream);
            outStream.flush();

            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheHelper.getTempFileCache()
                    .saveAsUrl(getTempFilename(formName), inStream, 10000);

        } finally {
            // Both streams are closed in finally, so they are released even when writing or the
            // cache call throws.
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    private String getTempFilename(String formName) {
        // The result has the form caption-timestamp-user.xlsx, where the pattern yields 17 digits:
        // 4 for the year, 2 each for month, day, hour, minute and second, and 3 for milliseconds.
        // For example, caption T and user u give T-<17 digits>-u.xlsx.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String currDateTime = dateFormat.format(new Date());
        String userName = RequestContext.get().getUserName();
        return formName + "-" + currDateTime + "-" + userName + ".xlsx";
    }

    // 设置字段列单元格格式
    private XSSFCellStyle getColumnStyle(XSSFWorkbook wb) {
        // Each call creates a new style and font, so every caller gets its own left-aligned
        // 12-point style object.
        XSSFCellStyle columnStyle = wb.createCellStyle();
        columnStyle.setAlignment(HorizontalAlignment.LEFT);// 水平居左
        XSSFFont font = wb.createFont();
        font.setFontName(ResManager.loadKDString("宋体", "leaseChgExportUtil_0", "fi-fa-formplugin",
                new Object[0]));
        font.setFontHeightInPoints((short) 12);
        columnStyle.setFont(font);
        return columnStyle;
    }

}
