/*
 * Validates an imported fixed-asset clearing bill, then fills the bill model from fixed-asset
 * cards. beforeImporChecktData checks the raw source map in a fixed order: organization, asset
 * books and posting date, then the entry rows through checkAssetnum. The import is cancelled with
 * the first error met. All row checks share the key from getRowKey: the asset number alone for the
 * full-clear template, or number plus depreciation use for the partial template, which is
 * recognised by rows carrying a depreuse field. After import, setSourceData2Model sets header
 * defaults and rebuilds the entry grid with one row per financial card.
 */
package kd.fi.fa.formplugin.importhandler;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeModeConfUtil;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.FaCurrencyUtil;

/** 清理单导入：导入前校验及导入数据写入模型
 */
public class ClearBillImportHandler {

  /**
   * Map key under which the check helpers return their error text; an empty string there means the
   * check passed.
   */
  public static final String ERRMSG = "errMsg";
    /**
     * Map key for the asset book array, which checkAsseBook hands back to the caller unchanged.
     */
    public static final String ASSETBOOKKEY = "assetbookKey";
    /**
     * Map key for the organization row that checkOrg returns when it finds one.
     */
    public static final String ORGKEY = "orgKey";
    /**
     * Joins asset number and depreciation-use number into a row key, e.g. A001 and 01 give
     * A001_01. The checks and the model fill all build keys with it, so they must keep the same
     * form.
     */
    public static final String formatStr = "%s_%s";

  /** 导入前校验，校验不通过则取消导入
   * @param view 当前视图
   * @param e 导入事件参数
   */
  public void beforeImporChecktData(IFormView view, BeforeImportDataEventArgs e) {
    // Raw import row: header fields at top level, entry rows as a list of maps under detail_entry,
    // reference fields as nested maps holding number.
    Map<String, Object> sourceData = e.getSourceData();
    String orgNumber = this.getNumber(sourceData, "org");
    // 判断组织是否存在，为空，否
    Map<String, Object> orgErrMap = this.checkOrg(view.getPageId(), orgNumber);
    // checkOrg always puts ERRMSG, starting from an empty string, so this key is never missing.
    String orgErrStr = orgErrMap.get(ERRMSG).toString();
    if (!orgErrStr.isEmpty()) {
      // The message is set before cancelling so the import reports why this row was rejected; each
      // later failure does the same and returns at once.
      e.setCancelMessage(orgErrStr);
      e.setCancel(true);
      return;
    }
    // Reached only with an empty error text, which in checkOrg means the org was found and
    // permitted, so ORGKEY is present.
    DynamicObject org = (DynamicObject)orgErrMap.get(ORGKEY);
    Object orgPK = org.get("id");
    // 查询当前组织账簿
    DynamicObject[] assetBooks = this.getAssetBooks(orgPK);
    // 判断查询当前组织账簿是否为空， 是，否
    Map<String, Object> asseBookMap = new HashMap<>();
    Date clearDate = null;
    try {
      // A missing cleardate makes toString throw and a badly formatted one makes parse throw; both
      // land in the catch and cancel with the same message.
      clearDate = DateUtil.getShortDate().parse(sourceData.get("cleardate").toString());
    } catch (Exception ex) {
      String curErr = ResManager.loadKDString("记账日期的日期为空或格式不正确", "ClearBillImportHandler_0",
              "fi-fa-formplugin", new Object[0]);
      e.setCancelMessage(curErr);
      e.setCancel(true);
      return;
    }

    // Needs the parsed date, so date parsing has to happen before the book check.
    asseBookMap = this.checkAsseBook(assetBooks, clearDate);
    String errStr = asseBookMap.get(ERRMSG).toString();
    if (!errStr.isEmpty()) {
      e.setCancelMessage(errStr);
      e.setCancel(true);
      return;
    }
    // 校验分录
    List<Map<String, Object>> entries = (List)sourceData.get("detail_entry");
    Long orgid = org.getLong("id");
    // The array given to checkAsseBook comes back as is; it is non-empty here, since an empty one
    // would already have cancelled the import.
    List<DynamicObject> asseBookList = Arrays.asList((DynamicObject[])asseBookMap.get(ASSETBOOKKEY));
    // Expects each book to reference a depreciation use; if two books share a use number, the
    // later book's period replaces the earlier one.
    Map<String, DynamicObject> deprePeriodMap = this.getDeprePeriodMap(asseBookList); //key：折旧用途  value:当前期间
    // 判断资产编码是否存在重复， 是：否
    String asseErr = this.checkAssetnum(entries, orgid, deprePeriodMap);
    if (!asseErr.isEmpty()) {
      e.setCancelMessage(asseErr);
      e.setCancel(true);
      return;
    }
  }

  /** 获取资产账簿中的折旧用途及当前期间信息
   * @param asseBookList 组织账簿集合
   * @return Map: key：折旧用途 value:当前期间
   */
  Map<String, DynamicObject> getDeprePeriodMap(List<DynamicObject> asseBookList) {
    Map<String, DynamicObject> result = new HashMap<>(asseBookList.size());
    for (DynamicObject assetBook : asseBookList) {
      // The use number becomes the key that rows name in their depreuse column.
      String depreuseNum = assetBook.getDynamicObject("depreuse").getString("number");
      result.put(depreuseNum, assetBook.getDynamicObject("curperiod"));
    }
    return result;
  }

  /** 判断核算组织是否存在
   * @param orgNumber 组织的编码
   * @return Map：key: errMsg：错误信息, orgKey：核算组织
   */
  private Map<String, Object> checkOrg(String pageId, String orgNumber) {
    Map<String, Object> result = new HashMap<>();
    result.put(ERRMSG, "");
    // An absent org column comes back from getNumber as an empty string and is reported as an
    // empty org.
    if (orgNumber.isEmpty()) {
      result.put(ERRMSG, ResManager.loadKDString("核算组织为空", "ClearBillImportHandler_1",
              "fi-fa-formplugin", new Object[0]));
    } else {
      // Matches by number, and only among organizations in status C.
      QFilter[] filters = new QFilter[]{new QFilter("number", "=", orgNumber), new QFilter("status", "=", BillStatus.C)};
      DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", filters);
      if (org == null) {
        result.put(ERRMSG, ResManager.loadKDString("核算组织不存在", "ClearBillImportHandler_2", "fi-fa-formplugin", new Object[0]));
      } else {
        // Permission is checked against the leaf asset organizations the current page may use for
        // the clearing bill form.
        List<Long> orgIds = FaPermissionUtils.getNewPermissionLeafAssetOrgV2(pageId, "fa_clearbill");
        if (!orgIds.contains(org.getLong("id"))) {
          result.put(ERRMSG, ResManager.loadKDString("核算组织没有权限", "ClearBillImportHandler_3", "fi-fa-formplugin", new Object[0]));
        }

        // The org is stored even when the permission message is set; the caller reads the message
        // first and stops there.
        result.put(ORGKEY, org);
      }
    }
    return result;
  }

  /** 获取资产账簿
   * @param orgPK 组织
   * @return 资产账簿
   */
  DynamicObject[] getAssetBooks(Object orgPK) {
    // Loads every asset book of the organization, with just the fields the later checks read.
    QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgPK)};
    String fields = Fa.join(",", new String[]{"curperiod", "periodtype", "ismainbook", "depreuse", "status"});
    return BusinessDataServiceHelper.load("fa_assetbook", fields, filters);
  }

  /** 判断账簿是否为空，当前期间是否在当前期间内
   * @param assetBooks 账簿
   * @param clearDate 记账日期
   * @return 错误消息
   */
  private Map<String,Object> checkAsseBook(DynamicObject[] assetBooks, Date clearDate) {
    Map<String, Object> result = new HashMap<>();
    result.put(ERRMSG, "");
    result.put(ASSETBOOKKEY, assetBooks);
    if (assetBooks != null && assetBooks.length != 0) {
      String errmsg = "";
      // Keeps books that are both in status C and flagged as main; only the first of these sets
      // the date range below.
      List<DynamicObject> usedAssetBooks = Arrays.asList(assetBooks).stream().filter(dy -> BillStatus.C.toString().equals(dy.getString("status")) && dy.getBoolean("ismainbook")).collect(Collectors.toList());
      if (usedAssetBooks.size() == 0) {
        result.put(ERRMSG, ResManager.loadKDString("主账簿未启用", "ClearBillImportHandler_5", "fi-fa-formplugin", new Object[0]));
        return result;
      }

      DynamicObject mainPeriodDy = usedAssetBooks.get(0).getDynamicObject("curperiod");
      Date beginDate = mainPeriodDy.getDate("begindate");
      Date endDate = mainPeriodDy.getDate("enddate");
      // The posting date must lie within the main book's current period, both ends included: for a
      // period running from day 1 to day 31 of a month, day 31 passes and day 1 of the next month
      // fails.
      if (clearDate.compareTo(endDate) > 0 || clearDate.compareTo(beginDate) < 0) {
        errmsg = ResManager.loadKDString("记账日期不在主账簿当前期间范围内", "ClearBillImportHandler_6", "fi-fa-formplugin", new Object[0]);
        result.put(ERRMSG, errmsg);
      }
      return result;
    }
    // A null or empty book array falls through to the books-missing message.
    result.put(ERRMSG, ResManager.loadKDString("账簿不存在", "ClearBillImportHandler_4", "fi-fa-formplugin", new Object[0]));
    return result;
  }

  /** 校验数据数据
   * @param entries 分录数据
   * @param orgid 组织
   * @param depreusePeriodMap 折旧用途 对应的 当前期间
   * @return 错误消息
   */
  private String checkAssetnum(List<Map<String, Object>> entries, Long orgid, Map<String, DynamicObject> depreusePeriodMap) {
    String errmsg = "";
    // No entry rows means nothing to check and no error.
    if (entries != null && entries.size() != 0) {
      StringBuilder checkErrSB = new StringBuilder();
      // 判断是否全部清理（部分清理）模板
      Boolean isPartClear = entries.get(0).containsKey("depreuse");
      // 步骤1. 资产编码不能为空
      // 返回值.Status:true：成功，false：失败
      // 返回值.ErrStr:错误消息
      CheckResult assetMsg = this.checkAssetRow(entries);
      // Each step returns a CheckResult; the first whose Status is false ends the chain. Later
      // steps rely on earlier ones, e.g. getRowKey in the next step needs every number to be
      // non-null.
      if (!assetMsg.Status) {
        checkErrSB.append(assetMsg.ErrStr).append("\r\n");
        return checkErrSB.toString();
      }
      // 步骤1. 判断是否存在多行数据属于同一资产编码、折旧用途组合的问题
      // 返回值.Status:true：成功，false：失败
      // 返回值.ErrStr:错误消息
      // 返回值.Data:包含所有行数据的资产编码，用于后续步骤5
      // 返回值.Data1:包含所有行数据的 资产编码_折旧用途，用于后续金融卡片的对应关系
      CheckResult repeatMsg = this.checkRepeatRow(entries, isPartClear);
      if (!repeatMsg.Status) {
        checkErrSB.append(repeatMsg.ErrStr).append("\r\n");
        return checkErrSB.toString();
      }
      // ------部分清理的模板 并且 步骤1和2要都通过----------
      // 步骤2. 校验每行数据的折旧用途不能为空
      // 返回值.Status:true：成功，false：失败
      // 返回值.ErrStr:错误消息
      if (isPartClear) {
        // Runs before checkBizDate because that step looks up each row's period by its use number
        // and needs the lookup to succeed.
        CheckResult depreuseMsg = this.checkDepreuse(entries, depreusePeriodMap);
        if (!depreuseMsg.Status) {
          checkErrSB.append(depreuseMsg.ErrStr).append("\r\n");
          return checkErrSB.toString();
        }
      }
      // 全部清理和部分清理的模板 都需要执行，并且先前校验都通过
      // 步骤3. 校验每行数据的业务日期存在问题
      // 返回值.Status:true：成功，false：失败
      // 返回值.ErrStr:错误消息
      CheckResult bizDateMsg = this.checkBizDate(entries, depreusePeriodMap, isPartClear);
      if (!bizDateMsg.Status) {
        checkErrSB.append(bizDateMsg.ErrStr).append("\r\n");
        return checkErrSB.toString();
      }
      // 步骤4. 校验每行数据的 清理费用、清理收入、部分清理的清理资产原值 是否都为数字
      // 返回值.Status:true：成功，false：失败
      // 返回值.ErrStr:错误消息
      CheckResult numberMsg = this.checkNumber(entries, isPartClear);
      if (!numberMsg.Status) {
        checkErrSB.append(numberMsg.ErrStr).append("\r\n");
        return checkErrSB.toString();
      }
      // Distinct asset numbers collected by checkRepeatRow.
      List<String> usefulNums = new ArrayList<>((Set) repeatMsg.Data);
      // 步骤5. 校验每行数据对应的实物卡片是否都存在且为已就绪
      // 返回值.Status:true：成功，false：失败
      // 返回值.ErrStr:错误消息
      // 返回值.Data：有效的实物卡片
      CheckResult readyMsg = this.checkRealCard(usefulNums, orgid);
      // -------------- 实物卡片校验通过的资产编码 为 后续金融等校验的数据 ---------
      if (!readyMsg.Status || readyMsg.Data != null && ((DynamicObject[])readyMsg.Data).length == 0) {
        checkErrSB.append(readyMsg.ErrStr).append("\r\n");
        return checkErrSB.toString();
      }
      DynamicObject[] realCards = (DynamicObject[]) readyMsg.Data;
      Map<String, DynamicObject> realCardMap = new HashMap<>();
      if (realCards != null && realCards.length > 0) {
        // Collectors.toMap throws IllegalStateException if two loaded cards share a number.
        realCardMap = Arrays.asList(realCards).stream().collect(Collectors.toMap(dy -> {
          return dy.getString("number");
        }, dy -> {
          return dy;
        }));
      }
      // 步骤6. 校验每行数据对应的金融卡片是否都存在
      // 返回值.Status:true：成功，false：失败
      // 返回值.ErrStr:错误消息
      // 返回值.Data:返回金融卡片
      CheckResult finMsg = this.checkFinCard(orgid, depreusePeriodMap, realCardMap);
      if (!finMsg.Status) {
        checkErrSB.append(finMsg.ErrStr).append("\r\n");
        return checkErrSB.toString();
      }
      // 全部清理 直接跳出
      if (!isPartClear) {
        // The full-clear template needs no per-use or value checks, so it ends here with the empty
        // builder.
        errmsg = checkErrSB.toString();
        return  errmsg;
      }
      // Financial cards from the last book pass of checkFinCard.
      List<DynamicObject> finCards = (List)finMsg.Data;
      // Distinct asset_use keys of all rows, compared next against the uses the cards actually
      // have.
      List<String> asseWithDepreuses = new ArrayList<>((Set) repeatMsg.Data1);
      // 步骤7. 校验每行数据对应的金融卡片是否都按照输入资产 的个数 来填写
      // 返回值.Status:true：成功，false：失败
      // 返回值.ErrStr:错误消息
      CheckResult allDepreuseResult = this.checkAllDepreuse(finCards, asseWithDepreuses);
      if (!allDepreuseResult.Status) {
        checkErrSB.append(allDepreuseResult.ErrStr).append("\r\n");
        return checkErrSB.toString();
      }
      // 步骤8. 检查每行数据的清理资产原值是否大于资产原值，并且小于0的
      // 返回值.Status:true：成功，false：失败
      // 返回值.ErrStr:错误消息
      CheckResult originalValResult = this.checkOriginalval(finCards, entries);
      if (!originalValResult.Status) {
        checkErrSB.append(originalValResult.ErrStr).append("\r\n");
        return checkErrSB.toString();
      }
      errmsg = checkErrSB.toString();
    } else {
      return "";
    }
    return errmsg;
  }

  /** 检查每行数据的资产编码都不为空
   * @param entries 分录数据
   * @return CheckResult属性的类型
   */
  CheckResult checkAssetRow(List<Map<String, Object>> entries) {
    CheckResult result = new CheckResult();
    result.Status = true;
    Boolean nullFlag = false;
    for (Map<String, Object> entry : entries) {
      // Only a null number is caught; any non-null value passes this step.
      if (entry.get("number") == null) {
        nullFlag = true;
        break;
      }
    }
    if (nullFlag) {
      String curErrmsg = ResManager.loadKDString("资产编码存在为空，请检查！", "ClearBillImportHandler_7", "fi-fa-formplugin", new Object[0]);
      result.Status = false;
      result.ErrStr = curErrmsg;
    }
    return result;
  }

  /** 判断是否存在多行数据属于同一资产编码、折旧用途组合的问题
   * @param entries 分录数据
   * @param isPartClear 是否部分清理模板
   * @return CheckResult属性的类型
   */
  CheckResult checkRepeatRow(List<Map<String, Object>> entries, Boolean isPartClear) {
    CheckResult result = new CheckResult();
    result.Status = true;
    // asseNums：分录中输入的资产编码集合
    Set<String> asseNums = new HashSet<>(entries.size());
    // asseWithDepreuse：包含所有行数据的 资产编码_折旧用途，用于后续金融卡片的对应关系
    Set<String> asseWithDepreuse = new HashSet<>();
    // 存在重复的 资产编码 或者 资产编码_折旧用途
    Set<String> repeatSet = new HashSet<>();
    for (Map<String, Object> entry : entries) {
      // checkAssetRow has already rejected null numbers, so toString always has a value here.
      String asseNum = entry.get("number").toString();
      String keyStr = getRowKey(entry, isPartClear);
      asseNums.add(asseNum);
      // Example, partial template: rows A001/01, A001/02, A001/01 give key A001_01 twice, so
      // repeatSet holds A001_01. In the full template the key is just A001, so any second A001 row
      // is a repeat.
      if (asseWithDepreuse.contains(keyStr)) {
        repeatSet.add(keyStr);
      } else {
        asseWithDepreuse.add(keyStr);
      }
    }
    // Data and Data1 are filled even when duplicates are found; the caller only reads them after
    // success.
    result.Data = asseNums;
    result.Data1 = asseWithDepreuse;
    if (repeatSet.size() > 0) {
      String curErrmsg = String.format(ResManager.loadKDString("资产编码存在重复：%s", "ClearBillImportHandler_8", "fi-fa-formplugin", new Object[0]), String.join(",", repeatSet));
      result.Status = false;
      result.ErrStr = curErrmsg;
    }
    return result;
  }

  /** 校验每行数据的折旧用途不能为空
   * @param entries 分录数据
   * @param depreusePeriodMap 折旧用途 及 其对应 的 账簿 当前期间
   * @return CheckResult
   */
  CheckResult checkDepreuse(List<Map<String, Object>> entries, Map<String, DynamicObject> depreusePeriodMap) {
    CheckResult result = new CheckResult();
    result.Status = true;
    // 判断折旧用途为空 或 不存在 的集合
    Set<String> keys = new HashSet<>();
    for (Map<String, Object> entry : entries) {
      // Expects each row to hold a depreuse map; only its number may be missing.
      Object depreuseObj = ((Map<String, Object>)entry.get("depreuse")).get("number");
      if (depreuseObj == null) {
        // A row without a use number appears in the message as the literal word null.
        keys.add("null");
        continue;
      }
      String depreuse = depreuseObj.toString();
      // A use that none of this organization's books carries is reported by its number.
      if (!depreusePeriodMap.containsKey(depreuse)) {
        keys.add(depreuse);
      }
    }
    if (keys.size() > 0) {
      String errCaption = ResManager.loadKDString("折旧用途为空或不存在", "ClearBillImportHandler_9", "fi-fa-formplugin", new Object[0]);
      String curErrmsg = String.format("%s：%s", errCaption, String.join(",", keys));
      result.Status = false;
      result.ErrStr = curErrmsg;
    }
    return result;
  }

  /** 判断每行数据的业务日期是否都存在问题
   * @param entries 分录数据
   * @param depreusePeriodMap 折旧用途 及 其对应 的 账簿 当前期间
   * @param isPartClear  是否部分清理模板
   * @return CheckResult
   */
  CheckResult checkBizDate(List<Map<String, Object>> entries, Map<String, DynamicObject> depreusePeriodMap, Boolean isPartClear) {
    CheckResult result = new CheckResult();
    result.Status = true;
    // 业务日期大于当前期间
    Set<String> keys=new HashSet<>();
    // 日期格式不对
    Set<String> badkeys = new HashSet<>();
    if (isPartClear) {
      for (Map<String, Object> entry : entries) {
        // checkDepreuse has already ensured this use has a period in the map.
        String depreuse = ((Map<String, Object>)entry.get("depreuse")).get("number").toString();
        DynamicObject curPeriod = depreusePeriodMap.get(depreuse);
        String keyStr = getRowKey(entry, isPartClear);
        try {
          // A missing or unparsable bizdate throws; the catch records the row as badly formatted
          // instead of stopping the loop.
          Date bizDate = DateUtil.getShortDate().parse(entry.get("bizdate").toString());
          Date endDate = curPeriod.getDate("enddate");
          // Only the upper bound is tested: a date after the period end fails, any earlier date
          // passes.
          if (bizDate.compareTo(endDate) > 0) {
            keys.add(keyStr);
          }
        } catch (Exception ex) {
          badkeys.add(keyStr);
        }
      }
    } else {
      for (Map<String, Object> entry : entries) {
        String keyStr = getRowKey(entry, isPartClear);
        try {
          Date bizDate = DateUtil.getShortDate().parse(entry.get("bizdate").toString());
          Boolean errFlag = false;
          // Rows of the full template name no use, so the date is tested against every book's
          // current period and fails if it lies past any one of them.
          for (DynamicObject period : depreusePeriodMap.values()) {
            Date endDate = period.getDate("enddate");
            if (bizDate.compareTo(endDate) > 0) {
              errFlag = true;
              break;
            }
          }
          if (errFlag) {
            keys.add(keyStr);
          }
        } catch (Exception ex) {
          badkeys.add(keyStr);
        }
      }
    }
    List<String> errList = new ArrayList<>();
    if (badkeys.size() > 0) {
      String curErrmsg = String.format(ResManager.loadKDString("业务日期格式不正确(yyyy-MM-dd)：%s", "ClearBillImportHandler_10", "fi-fa-formplugin", new Object[0]), String.join(",", badkeys));
      errList.add(curErrmsg);
    }

    if (keys.size() > 0) {
      String curErrmsg = String.format(ResManager.loadKDString("业务日期大于当前期间：%s", "ClearBillImportHandler_11", "fi-fa-formplugin", new Object[0]), String.join(",", keys));
      errList.add(curErrmsg);
    }
    //返回错误信息
    if (errList.size() > 0) {
      // Format and range errors can both be reported at once, joined by a comma after a leading
      // space.
      String curErrmsg = String.format(" %s", String.join(",", errList));
      result.Status = false;
      result.ErrStr = curErrmsg;
    }
    return result;
  }

  /** 判断每行数据的 清理费用、清理收入、部分清理的清理资产原值 是否都为数字
   * @param entries 分录数据
   * @param isPartClear 是否部分清理模板
   * @return CheckResult
   */
  CheckResult checkNumber(List<Map<String, Object>> entries, Boolean isPartClear) {
    CheckResult result = new CheckResult();
    result.Status = true;
    Set<String> clearfare = new HashSet<>();
    Set<String> clearincome = new HashSet<>();
    Set<String> assetvalue = new HashSet<>();
    for (Map<String, Object> entry : entries) {
      String keyStr = this.getRowKey(entry, isPartClear);
      // Clearing fee and income are optional: a null value passes, a non-numeric one is listed by
      // row key.
      if (entry.get("clearfare") != null && !this.isNumeric(entry.get("clearfare").toString())) {
        clearfare.add(keyStr);
      }
      if (entry.get("clearincome") != null && !this.isNumeric(entry.get("clearincome").toString())) {
        clearincome.add(keyStr);
      }
      // In the partial template the cleared original value must be present as well as numeric.
      if (isPartClear && (entry.get("assetvalue") == null || !this.isNumeric(entry.get("assetvalue").toString()))) {
        assetvalue.add(keyStr);
      }
    }
    List<String> errList = new ArrayList<>();
    if (clearfare.size() > 0) {
      String curErrmsg = String.format(ResManager.loadKDString("清理费用不为数字：%s", "ClearBillImportHandler_12", "fi-fa-formplugin", new Object[0]), String.join(",", clearfare));
      errList.add(curErrmsg);
    }

    if (clearincome.size() > 0) {
      String curErrmsg = String.format(ResManager.loadKDString("清理收入不为数字：%s", "ClearBillImportHandler_13", "fi-fa-formplugin", new Object[0]), String.join(",", clearincome));
      errList.add(curErrmsg);
    }

    if (assetvalue.size() > 0) {
      String curErrmsg = String.format(ResManager.loadKDString("清理资产原值为空或不为数字：%s", "ClearBillImportHandler_14", "fi-fa-formplugin", new Object[0]), String.join(",", assetvalue));
      errList.add(curErrmsg);
    }

    if (errList.size() > 0) {
      String curErrmsg = String.format(" %s", String.join(",", errList));
      result.Status = false;
      result.ErrStr = curErrmsg;
    }
    return result;
  }

  /** 判断str是否为数字类型
   * @param str 字符串
   * @return 是否为数字类型
   */
  public boolean isNumeric(String str) {
    try {
      // Accepts whatever BigDecimal can parse, including a sign or an exponent such as 1E3; empty
      // text fails.
      new BigDecimal(str).toString();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** 判断每行数据对应的实物卡片是否都存在且为已就绪
   * @param usefulNums 有用的实物卡片编码
   * @param orgid 当前组织id
   * @return CheckResult
   */
  CheckResult checkRealCard(List<String> usefulNums, Long orgid) {
    CheckResult result = new CheckResult();
    result.Status = true;
    // Only cards with isbak '0' that are ready and in status C count, so a card that exists but is
    // not ready is reported as missing.
    QFilter[] realCardfilters = new QFilter[]{new QFilter("number", "in", usefulNums), new QFilter("isbak", "=", '0'), new QFilter("bizstatus", "=", BizStatusEnum.READY), new QFilter("billstatus", "=", BillStatus.C)};
    String realFields = Fa.join(",", new String[]{"number", "bizstatus", "billstatus", "org"});
    DynamicObject[] realCards = BusinessDataServiceHelper.load("fa_card_real", realFields, realCardfilters);
    // Data holds the loaded cards on every path, including the failures below.
    result.Data = realCards;
    if (realCards != null && realCards.length != 0) {
      //根据资产卡片编码找对象
      Map<String, DynamicObject> realCardMap = Arrays.asList(realCards).stream().collect(Collectors.toMap(dy -> {
        return dy.getString("number");
      }, dy -> {
        return dy;
      }));
      Set<String> existsAsseNum = realCardMap.keySet();
      // 不存在的实物卡片 做出提示
      List<String> notExistAsseNums = usefulNums.stream().filter(assenum -> {
        return !existsAsseNum.contains(assenum);
      }).collect(Collectors.toList());
      if (notExistAsseNums.size() > 0) {
        result.Status = false;
        result.ErrStr = String.format(ResManager.loadKDString("不存在已就绪的实物卡片:%s，请检查", "ClearBillImportHandler_16", "fi-fa-formplugin", new Object[0]), String.join(",", notExistAsseNums));
        return result;
      }
      usefulNums = new ArrayList<>(realCardMap.keySet());
      // 存在的实物卡片 的组织不符合的
      List<String> notMatchOrgAsseNums = Arrays.asList(realCards).stream().filter(dy -> {
        return dy.getLong("org_id") != orgid;
      }).map(dy -> {
        return dy.getString("number");
      }).collect(Collectors.toList());
      if (notMatchOrgAsseNums.size() > 0) {
        result.Status = false;
        result.ErrStr = String.format(ResManager.loadKDString("核算组织与资产编码不匹配:%s，请检查","ClearBillImportHandler_17", "fi-fa-formplugin", new Object[0]), String.join(",", notMatchOrgAsseNums));
        usefulNums = usefulNums.stream().filter(assenum -> {
          return !notMatchOrgAsseNums.contains(assenum);
        }).collect(Collectors.toList());
      }
      return result;
    } else {
      // No qualifying card at all gives a message without numbers.
      result.Status = false;
      result.ErrStr = ResManager.loadKDString("不存在已就绪的实物卡片，请检查", "ClearBillImportHandler_15", "fi-fa-formplugin", new Object[0]);
      return result;
    }
  }

  /** 判断每行数据对应的金融卡片是否都存在
   * @param orgid 组织
   * @param depreusePeriodMap 折旧用途 及 其对应 的 账簿 当前期间
   * @param realCardMap 资产编码 对应的 实物卡片
   * @return CheckResult
   */
  CheckResult checkFinCard(Long orgid, Map<String, DynamicObject> depreusePeriodMap, Map<String, DynamicObject> realCardMap) {
    CheckResult result = new CheckResult();
    result.Status = true;
    List<String> notMatchPeriodAsseNums = new ArrayList<>();
    List<String> usefulNums = new ArrayList<>(realCardMap.keySet());
    // Real card ids of all cards that passed checkRealCard, used to look up their financial cards.
    List<Long> realCardIds = usefulNums.stream().map((asseNum) -> {
      return realCardMap.get(asseNum).getLong("id");
    }).collect(Collectors.toList());
    // One query per depreciation use, using the current period of the book that carries that use.
    Iterator<Map.Entry<String, DynamicObject>> periodIterator = depreusePeriodMap.entrySet().iterator();
    while(periodIterator.hasNext()) {
      Map.Entry<String, DynamicObject> depreusePeriod = periodIterator.next();
      long periodId = depreusePeriod.getValue().getLong("id");
      QFilter finCardFilter1 = new QFilter("org", "=", orgid);
      QFilter finCardFilter2 = new QFilter("realcard", "in", realCardIds);
      QFilter finCardFilter3 = new QFilter("bizperiod", "<=", periodId);
      // A financial card qualifies if its bizperiod is not after the period and its endperiod not
      // before it, comparing period ids as numbers; a card starting in a later period fails, hence
      // the future-period message.
      QFilter finCardFilter4 = new QFilter("endperiod", ">=", periodId);
      QFilter[] finCardFilters = new QFilter[]{finCardFilter1, finCardFilter2, finCardFilter3, finCardFilter4};
      String selector = Fa.comma(new String[]{"id", "realcard", "depreuse", "bizperiod", "endperiod", "originalval", "number"});
      DynamicObject[] finCardArr = BusinessDataServiceHelper.load("fa_card_fin", selector, finCardFilters);
      // Each pass replaces Data, so the caller receives the cards found for the last period
      // queried.
      result.Data = new ArrayList(Arrays.asList(finCardArr));
      // A period with no qualifying card at all fails at once, before the per-asset test.
      if (finCardArr == null || finCardArr.length == 0) {
        result.Status = false;
        result.ErrStr = ResManager.loadKDString("不能清理未来期间卡片", "ClearBillImportHandler_18", "fi-fa-formplugin", new Object[0]);
        return result;
      }

      List<DynamicObject> finCards = new ArrayList<>(Arrays.asList(finCardArr));
      List<Long> usefulRealCardIds = finCards.stream().map((dy) -> {
        return dy.getDynamicObject("realcard").getLong("id");
      }).collect(Collectors.toList());
      Iterator numIterator = usefulNums.iterator();
      while(numIterator.hasNext()) {
        String asseNum = (String)numIterator.next();
        Long curRealCardId = realCardMap.get(asseNum).getLong("id");
        // A real card with no financial card in this pass is listed; an asset missing in several
        // passes is listed once per pass.
        if (!usefulRealCardIds.contains(curRealCardId)) {
          notMatchPeriodAsseNums.add(asseNum);
        }
      }
    }

    if (notMatchPeriodAsseNums.size() > 0) {
      result.Status = false;
      result.ErrStr = String.format(ResManager.loadKDString("不能清理未来期间卡片:%s,请检查", "ClearBillImportHandler_19", "fi-fa-formplugin", new Object[0]), String.join(",", notMatchPeriodAsseNums));
      return result;
    } else {
      return result;
    }
  }

  /** 检查每行数据的清理资产原值是否大于资产原值，并且小于0的
   * @param finCards 金融卡片
   * @param entries 输入
   * @return CheckResult
   */
  CheckResult checkOriginalval(List<DynamicObject> finCards, List<Map<String, Object>> entries) {
    CheckResult result = new CheckResult();
    result.Status = true;
    Map<String, BigDecimal> finMap = new HashMap<>(finCards.size()); //key：资产编码_折旧用途 value:资产原值
    Iterator finCardIterator = finCards.iterator();
    while(finCardIterator.hasNext()) {
      DynamicObject dy = (DynamicObject)finCardIterator.next();
      // Built from the financial card's own number and use number, the same form getRowKey gives
      // partial rows.
      String keyStr = String.format(formatStr, dy.getString("number"), dy.getDynamicObject("depreuse").getString("number"));
      finMap.put(keyStr, dy.getBigDecimal("originalval"));
    }
    Set<String> lessZero = new HashSet<>(entries.size() / 2);
    Set<String> largerCard = new HashSet<>(entries.size() / 2);
    Iterator rowIterator = entries.iterator();
    while(rowIterator.hasNext()) {
      Map<String, Object> row = (Map)rowIterator.next();
      // Always the partial key form, since only the partial template reaches this step.
      String keyStr = this.getRowKey(row, true);
      // Rows with no value, or whose key matches no card, are skipped.
      if (row.get("assetvalue") != null && finMap.containsKey(keyStr)) {
        BigDecimal rowOriginal = this.getBigDecimal(row.get("assetvalue"));
        // Example: card value 1000; a row of 1200 is listed as larger, -5 as below zero, and 1000
        // passes here. For single-unit cards insertEntryRow later rejects values equal to the
        // card's original value.
        if (rowOriginal.compareTo(BigDecimal.ZERO) < 0) {
          lessZero.add(keyStr);
        } else if (rowOriginal.compareTo(finMap.get(keyStr)) > 0) {
          largerCard.add(keyStr);
        }
      }
    }
    List<String> errList = new ArrayList<>();
    if (lessZero.size() > 0) {
      String lessMsg = String.format(ResManager.loadKDString("清理资产原值不能小于0：%s", "ClearBillImportHandler_20", "fi-fa-formplugin", new Object[0]), String.join(",", lessZero));
      errList.add(lessMsg);
    }

    if (largerCard.size() > 0) {
      String largerMsg = String.format(ResManager.loadKDString("清理资产原值不能大于资产原值：%s", "ClearBillImportHandler_21", "fi-fa-formplugin", new Object[0]), String.join(",", largerCard));
      errList.add(largerMsg);
    }

    if (errList.size() > 0) {
      result.Status = false;
      String curErrmsg = String.join(",", errList);
      result.ErrStr = curErrmsg;
    }
    return result;
  }

  /** 检查资产编码 对应的 金融卡片 是否完整
   * @param finCards 金融卡片
   * @param asseWithDepreuses 输入
   * @return CheckResult
   */
  CheckResult checkAllDepreuse(List<DynamicObject> finCards, List<String> asseWithDepreuses) {
    CheckResult result = new CheckResult();
    result.Status = true;
    Set<String> keySet = new HashSet<>(finCards.size());
    Iterator finCardIterator = finCards.iterator();
    while(finCardIterator.hasNext()) {
      DynamicObject dy = (DynamicObject)finCardIterator.next();
      String keyStr = String.format(formatStr, dy.getString("number"), dy.getDynamicObject("depreuse").getString("number"));
      keySet.add(keyStr);
    }
    // Keys left after removing the imported keys are uses the import did not name. Example: card
    // A001 has uses 01 and 02 and the rows name only A001_01, so A001_02 is reported. Imported
    // keys without a card are not reported here.
    keySet.removeAll(asseWithDepreuses);
    if (keySet.size() > 0) {
      result.Status = false;
      String curErrmsg = String.format(ResManager.loadKDString("资产编码对应的折旧用途不完整：%s", "ClearBillImportHandler_22", "fi-fa-formplugin", new Object[0]), String.join(",", keySet));
      result.ErrStr = curErrmsg;
    }
    return result;
  }

  /**获取金融卡片
   * @param orgid 组织
   * @param period 会计期间
   * @param usefulNums 分录(资产编号)
   * @return 完整的金融卡片
   */
  DynamicObject[] getFinCard(Long orgid, long period, List<String> usefulNums) {
    CheckResult result = new CheckResult();
    result.Status = true;
    // Same period-range rule as checkFinCard, but for a single period and matching cards by number
    // rather than by real card id.
    QFilter finCardFilter1 = new QFilter("org", "=", orgid);
    QFilter finCardFilter2 = new QFilter("number", "in", usefulNums);
    QFilter finCardFilter3 = new QFilter("bizperiod", "<=", period);
    QFilter finCardFilter4 = new QFilter("endperiod", ">=", period);
    QFilter[] finCardFilters = new QFilter[]{finCardFilter1, finCardFilter2, finCardFilter3, finCardFilter4};
    String selector = Fa.comma(new String[]{"id", "realcard", "depreuse", "bizperiod", "endperiod", "originalval", "number"});
    return BusinessDataServiceHelper.load("fa_card_fin", selector, finCardFilters);
  }

  /** 获取分录的key
   * @param entry 分录
   * @param isPartClear 是否部分清理
   * @return 分录的key
   */
  String getRowKey(Map<String, Object> entry, Boolean isPartClear) {
    String asseNum = entry.get("number").toString();
    // A row without a depreuse map or use number gets an empty use, giving a partial key such as A001_.
    String depreuse = entry.get("depreuse") == null ? "" : Objects.toString(((Map<String, Object>)entry.get("depreuse")).get("number"), "");
    // Example: number A001 with use 01 gives A001_01 when partial, A001 otherwise.
    return isPartClear ? String.format(formatStr, asseNum, depreuse) : asseNum;
  }

  /** 数据模型数据
   * @param model 数据模型
   */
    public void setSourceData2Model(IDataModel model) {
      // Runs on the model after the import has put the source values in it; the entry step then
      // replaces the imported rows.
      this.setHeadData2Model(model);
      this.setEntry2Model(model);
    }

  /** 表头数据
   * @param model 数据模型
   */
    public void setHeadData2Model(IDataModel model) {
      DynamicObject org = (DynamicObject) model.getValue("org");
      // Every imported bill is set to status A.
      model.setValue("billstatus", BillStatus.A);
      // 变动方式-清理方式 配置
      if (model.getValue("changemode") == null) model.setValue("changemode", FaChangeModeConfUtil.getChangeModeDefaultValue((Long) org.getPkValue(), "fa_clearbill"));
      // 清理来源
      model.setValue("clearsource", FaClearSourceEnum.ADDNEW);
      if (org != null) {
        long orgId = org.getLong("id");
        // 清理期间
        DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(orgId);
        if (mainBook != null) {
          model.setValue("clearperiod", mainBook.getLong("curperiod"));
        }
      }
    }

    public void setEntry2Model(IDataModel model) {
      DynamicObjectCollection entrys = (DynamicObjectCollection) model.getValue("detail_entry");
      if (entrys != null && entrys.size() != 0) {
        // 判断是否为部分清理
        Boolean isPartClear = entrys.get(0).get("depreuse") != null;
        // 解析数据
        Map<String, Map<String, Object>> rowMaps = this.getSourceDataMap(entrys, isPartClear);
        // 获取金融卡片资产编码的顺序，需要保持一致
        List<String> asseNums = new ArrayList<>();
        // Asset numbers in import order, possibly repeated in the partial template; sortFinCards
        // follows this order.
        asseNums = entrys.stream().map(row -> row.getString("number")).collect(Collectors.toList());
        List<DynamicObject> realCardLst = FaUtils.getRealCard(asseNums);
        // 实物卡片ID集合
        List<Long> realCardIdLst = realCardLst.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        Set<Object> realCardIdSet = new HashSet<>(realCardIdLst);
        //获取对应的金融卡片
        //可能会有一个实物卡片对应多个金融卡片：比如该实物卡片折旧用途有财务、管理、税务等。
        List<DynamicObject> finCards = FaUtils.queryFinCards(realCardIdSet);
        finCards = sortFinCards(finCards,asseNums);
        // The imported rows are dropped and replaced by one row per financial card, so a
        // full-clear row for an asset with three uses becomes three rows.
        entrys.clear();
        int seq = 0;
        for (DynamicObject finCard : finCards){
          // Sequence numbers restart at 1 and follow the sorted card order.
          seq ++;
          this.insertEntryRow(model, finCard, rowMaps, isPartClear,seq);
        }
      }
    }

    /**
     * 金融卡片顺序按照资产编号重新排序
     * @param finCards 金融卡片
     * @param asseNums 导入顺序的资产编号
     * @return 排序后的金融卡片
     */
  public List<DynamicObject> sortFinCards(List<DynamicObject> finCards,List<String> asseNums) {
    // 根据 asseNums 的顺序对 finCards 进行排序
      Map<String, List<DynamicObject>> finCardMap = finCards.stream().collect(Collectors.groupingBy(finCard -> finCard.getString("number")));
      // Cards are grouped by their number field, then each group is appended once in first-seen
      // import order. Example: numbers [B, A, B] with groups A=[a1,a2] and B=[b1] give [b1, a1,
      // a2]. Cards whose number is not in the list are left out.
      List<DynamicObject> result = new ArrayList<>();
      List<String> hasSortKeys = new ArrayList<>();
      for (String asseNum : asseNums) {
          // hasSortKeys keeps a repeated number from adding its cards twice.
          if (finCardMap.get(asseNum) != null && !hasSortKeys.contains(asseNum)) {
              result.addAll(finCardMap.get(asseNum));
              hasSortKeys.add(asseNum);
          }
      }
      Set<String> lastAssets = asseNums.stream().filter(assetNum -> !hasSortKeys.contains(assetNum)).collect(Collectors.toSet());
      for (String asseNum : lastAssets) {
          if (finCardMap.get(asseNum) != null && !hasSortKeys.contains(asseNum)) {
              result.addAll(finCardMap.get(asseNum));
              hasSortKeys.add(asseNum);
          }
      }
      return result;
  }

    /**
     * Appends one bill row built from a financial card and its real card, then takes imported
     * values by the same key shape getSourceDataMap used: asset number when full, number_use when
     * partial.
     */
    private void insertEntryRow(IDataModel model, DynamicObject fincard, Map<String, Map<String, Object>> rowMaps, Boolean isPartClear,int seq) {
      DynamicObjectCollection clearBillEntrys = (DynamicObjectCollection)model.getValue("detail_entry");
      DynamicObjectType type = clearBillEntrys.getDynamicObjectType();
      DynamicObject cardEntry = new DynamicObject(type);
      // The new object has the grid's own row type and is added to the live collection, so the set
      // calls below edit the row inside the model.
      clearBillEntrys.add(cardEntry);
      DynamicObject realCardDy = fincard.getDynamicObject("realcard");
      cardEntry.set("realcard", realCardDy);
      // The key uses the real card's number, not the financial card's.
      String asseNum = realCardDy.getString("number");
      String key = isPartClear ? String.format(formatStr, asseNum, fincard.getDynamicObject("depreuse").getString("number")) : asseNum;
      cardEntry.set("number", asseNum);
      cardEntry.set("assetname", realCardDy.getString("assetname"));
      cardEntry.set("depreuse", fincard.getDynamicObject("depreuse"));
      cardEntry.set("assetqty", realCardDy.get("assetamount"));
      cardEntry.set("measureunit", realCardDy.getDynamicObject("unit"));
      DynamicObject baseCurrencyPK = fincard.getDynamicObject(Fa.dot(new String[]{"assetbook", "basecurrency"}));
      cardEntry.set("basecurrency", baseCurrencyPK);
      cardEntry.set("fincard", fincard);
      cardEntry.set("seq",seq);//排序序号

        Boolean setFlag = false;
        // In full mode every card of an imported asset matches by number, so each gets the same
        // fee, income, date and remark; a card without an imported row keeps the full values set
        // at the end.
        if (rowMaps.containsKey(key)) {
            cardEntry.set("clearfare", rowMaps.get(key).get("clearfare"));
            cardEntry.set("clearincome", rowMaps.get(key).get("clearincome"));
            cardEntry.set("bizdate", rowMaps.get(key).get("bizdate"));
            cardEntry.set("remark", rowMaps.get(key).get("remark"));
            if (isPartClear) {
                // 清理比例[clearrate]：资产数量为1时 = 清理资产原值[assetvalue]/金融卡片资产原值[originalval]，
                // 资产数量大于1时 = 清理数量[clearqty]/实物卡片资产数量[assetamount]
                // 累计折旧[addupdepre]、累计减值准备[decval]、净值[netamount]、预计残值[preresidualval]
                // 都按金融卡片对应值乘以清理比例，并按币种精度取数
                BigDecimal realCardNums = realCardDy.getBigDecimal("assetamount");
                BigDecimal asseValue = BigDecimal.ZERO;
                BigDecimal rate = BigDecimal.ONE;
                BigDecimal originalval = fincard.getBigDecimal("originalval");
                // Single-unit card, split by value. Example: original 1000 and imported value 250
                // give rate 250/1000 = 0.2500000000 at ten decimals. A value of 0 or less, or 1000
                // or more, throws and stops the model fill with that message.
                if (realCardNums.compareTo(BigDecimal.ONE) == 0) {
                    asseValue = this.getBigDecimal(rowMaps.get(key).get("assetvalue"));
                    if (asseValue.compareTo(BigDecimal.ZERO) <= 0 || asseValue.compareTo(originalval) >= 0) {
                        throw new KDBizException(ResManager.loadKDString("部分清理模板导入:实物卡片资产数量等于1-原值部分清理,清理原值需大于0且小于资产原值", "ClearBillImportHandler_23", "fi-fa-formplugin", new Object[0]));
                    }
                    if (originalval.compareTo(BigDecimal.ZERO) == 0) {
                        rate = BigDecimal.ONE;
                    } else {
                        rate = asseValue.divide(originalval,10,RoundingMode.HALF_UP);
                    }
                    // isclearall 0 marks a value-based partial clear, 2 a quantity-based one and 1
                    // a full clear; for the value case the whole quantity stays on the row.
                    cardEntry.set("isclearall", "0");
                    cardEntry.set("clearqty", realCardDy.getBigDecimal("assetamount"));
                } else {
                    // Multi-unit card, split by quantity. Example: 10 units with clear quantity 4
                    // give rate 0.4000000000 and value 1000 × 0.4 = 400. A quantity of 0 or less,
                    // or 10 or more, throws.
                    BigDecimal clearQty = (BigDecimal) rowMaps.get(key).get("clearqty"); // 部分清理模板导入:实物卡片资产数量大于1 取数量 清理数量
                    if (clearQty.compareTo(BigDecimal.ZERO) <= 0 || clearQty.compareTo(realCardNums) >= 0) {
                        throw new KDBizException(ResManager.loadKDString("部分清理模板导入:实物卡片资产数量大于1-数量部分清理,清理数量需大于0且小于实物卡片资产数量", "ClearBillImportHandler_24", "fi-fa-formplugin", new Object[0]));
                    }
                    rate = clearQty.divide(realCardNums,10,RoundingMode.HALF_UP);
                    asseValue = originalval.multiply(rate);
                    cardEntry.set("isclearall", "2");
                    cardEntry.set("clearqty", clearQty);
                }
                cardEntry.set("clearrate", rate);
                // The cleared value and each derived amount are rounded to the amount precision of
                // the book's base currency.
                asseValue = FaCurrencyUtil.parseByCurAmtPrecision(baseCurrencyPK, asseValue);
                cardEntry.set("assetvalue", asseValue);

                // 金融卡片都要按币种取数
                BigDecimal accm_depre_bd = fincard.getBigDecimal("accumdepre").multiply(rate);
                accm_depre_bd = FaCurrencyUtil.parseByCurAmtPrecision(baseCurrencyPK, accm_depre_bd);
                cardEntry.set("addupdepre", accm_depre_bd);

                BigDecimal decvalbd = fincard.getBigDecimal("decval").multiply(rate);
                decvalbd = FaCurrencyUtil.parseByCurAmtPrecision(baseCurrencyPK, decvalbd);
                cardEntry.set("decval", decvalbd);

                BigDecimal netamountbd = fincard.getBigDecimal("netamount").multiply(rate);
                netamountbd = FaCurrencyUtil.parseByCurAmtPrecision(baseCurrencyPK, netamountbd);
                cardEntry.set("netamount", netamountbd);

                BigDecimal preresidualvalbd = fincard.getBigDecimal("preresidualval").multiply(rate);
                preresidualvalbd = FaCurrencyUtil.parseByCurAmtPrecision(baseCurrencyPK, preresidualvalbd);
                cardEntry.set("preresidualval", preresidualvalbd);

                // Only partial rows with a matching imported row skip the full-value fallback.
                setFlag = true;
            }
        }
        // Full clear or unmatched card: every amount is copied from the financial card unchanged,
        // with rate 1 and the whole quantity.
        if (!setFlag) {
            cardEntry.set("assetvalue", fincard.getBigDecimal("originalval"));
            cardEntry.set("addupdepre", fincard.getBigDecimal("accumdepre"));
            cardEntry.set("decval", fincard.getBigDecimal("decval"));
            cardEntry.set("netamount", fincard.getBigDecimal("netamount"));
            cardEntry.set("preresidualval", fincard.getBigDecimal("preresidualval"));
            cardEntry.set("clearrate", 1);
            cardEntry.set("isclearall", "1");
            cardEntry.set("clearqty", realCardDy.getBigDecimal("assetamount"));
        }
    }

    Map<String, Map<String, Object>> getSourceDataMap(DynamicObjectCollection entrys, Boolean isPartClear) {
      Map<String, Map<String, Object>> rowMaps = new HashMap<>();
      if (entrys != null && entrys.size() != 0) {
        Iterator detailIterator = entrys.iterator();
        while(detailIterator.hasNext()) {
          DynamicObject detail = (DynamicObject)detailIterator.next();
          String asseNum = detail.getString("number");
          String depreUse = detail.getDynamicObject("depreuse") == null ? "" : detail.getDynamicObject("depreuse").getString("number");
          // Same key shape as getRowKey; rows with equal keys overwrite one another, so the last
          // such row supplies the values.
          String key = isPartClear ? String.format(formatStr, asseNum, depreUse) : asseNum;
          Map<String, Object> rowMap = new HashMap<>();
          rowMap.put("number", detail.getString("number"));
          rowMap.put("clearfare", detail.get("clearfare"));
          rowMap.put("clearincome", detail.get("clearincome"));
          rowMap.put("remark", detail.getString("remark"));
          Date bizDate = detail.getDate("bizdate");
          rowMap.put("bizdate", bizDate);
          if (isPartClear) {
            rowMap.put("assetvalue", detail.get("assetvalue"));
            rowMap.put("depreuse", depreUse);
            // Read only for partial rows; insertEntryRow casts it to BigDecimal for multi-unit
            // cards.
            rowMap.put("clearqty", detail.getBigDecimal("clearqty"));//清理数量
          }
          rowMaps.put(key, rowMap);
        }
        return rowMaps;
      } else {
        return rowMaps;
      }
    }
  /**
   * 获取第一级Number值
   * @param sourceData source数据
   * @param prop 第一级属性
   * @return 第一级属性的编码，属性不存在时为空串
   */
  private String getNumber(Map<String, Object> sourceData, String prop) {
    // A missing column yields an empty string, which checkOrg reports as an empty org.
    if (!sourceData.containsKey(prop)) {
      return "";
    } else {
      return getPropSimpleValue(sourceData, prop, "number");
    }
  }

  /** 获取第二级的简单值
   * @param sourceData source数据
   * @param prop 第一级属性
   * @param property 第二级属性
   * @return 第二级的简单值
   */
  private String getPropSimpleValue(Map<String, Object> sourceData, String prop, String property) {
    // Expects the column to be a map, as the import supplies for reference fields, and casts the
    // inner value to String.
    return (String)((Map)sourceData.get(prop)).get(property);
  }

  /** 将Object对象转成BigDecimal类型
   * @param value object类型的对象
   * @return BigDecimal类型的对象值
   */
  public BigDecimal getBigDecimal(Object value) {
    // A null value becomes zero.
    BigDecimal ret = BigDecimal.ZERO;
    if (value != null) {
      if (value instanceof BigDecimal) {
        ret = (BigDecimal)value;
      } else if (value instanceof String) {
        // A non-numeric string throws NumberFormatException.
        ret = new BigDecimal((String)value);
      } else if (value instanceof BigInteger) {
        ret = new BigDecimal((BigInteger)value);
      } else {
        if (!(value instanceof Number)) {
          // Anything that is not a number, such as a Date, throws ClassCastException naming the
          // value and its class.
          throw new ClassCastException("Not possible to coerce [" + value + "] from class " + value.getClass() + " into a BigDecimal.");
        }

        // Other numbers go through double and BigDecimal.valueOf: an Integer 5 becomes 5.0, and a
        // Double 0.1 stays 0.1 because its shortest decimal form is used.
        ret = BigDecimal.valueOf(((Number)value).doubleValue());
      }
    }

    return ret;
  }

}
