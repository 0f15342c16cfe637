package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.common.util.Fa;

public class FaUtils {

    /** The end period of the financial card version that is still in force. */
    public static final long MAX_END_PERIOD = 99999999999L;

    /** The real cards with the numbers (current versions, not backups). */
    public static List<DynamicObject> getRealCard(List<String> numbers) {
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("fa_card_real", "*",
            new QFilter[] {new QFilter("number", "in", numbers), new QFilter("isbak", "=", Boolean.FALSE)})));
    }

    /** Whether the org keeps finance cards of the depreciation use. */
    public static boolean existsFincardByOrgAndDepreuse(long orgId, long depreUseId) {
        return QueryServiceHelper.exists("fa_card_fin",
            new QFilter[] {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId)});
    }

    /** Whether the org keeps real cards that come from a lease contract. */
    public static boolean existsLeaseRealCard(long orgId) {
        return QueryServiceHelper.exists("fa_card_real", new QFilter[] {new QFilter("org", "=", orgId),
            new QFilter("sourceflag", "in",
            Arrays.asList(SourceFlagEnum.LEASECONTRACT.name(), SourceFlagEnum.INITLEASECONTRACT.name()))});
    }

    /** The org's main asset book with its current period, or null. */
    public static DynamicObject getMainBookByOrg(Long orgId) {
        return FaBizUtils.getAsstBookByOrg(orgId == null ? 0L : orgId, "id,curperiod,depreuse");
    }

    /**
     * Those of the real cards that stand in the org at the date: the current version (not a backup)
     * recorded on or before the date, and, when onlyReady, not taken by another bill.
     */
    public static Set<Long> getCurRealCard(Date date, long orgId, boolean onlyReady, Set<Long> cardIds) {
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("id", "in", cardIds),
            new QFilter("org", "=", orgId), new QFilter("isbak", "=", Boolean.FALSE)));
        if (date != null) {
            filters.add(new QFilter("realaccountdate", "<=", date));
        }
        if (onlyReady) {
            filters.add(new QFilter("bizstatus", "=", BizStatusEnum.READY.name()));
        }
        Set<Long> cards = new HashSet<>();
        for (DynamicObject card : QueryServiceHelper.query("fa_card_real", "id", filters.toArray(new QFilter[0]))) {
            cards.add(card.getLong("id"));
        }
        return cards;
    }

    /** Whether the financial card version is the one in force in the period: begun by it, not ended before it. */
    public static boolean filterFinCards(long curPeriodId, DynamicObject finCard) {
        return finCard.getLong(Fa.id("bizperiod")) <= curPeriodId && finCard.getLong(Fa.id("endperiod")) >= curPeriodId;
    }

    /** The financial cards in force of the real cards, one for each depreciation use of a card. */
    public static List<DynamicObject> queryFinCards(Set<Object> realCardIds) {
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("fa_card_fin", "*", new QFilter[] {
            new QFilter("realcard", "in", realCardIds), new QFilter("endperiod", "=", MAX_END_PERIOD)})));
    }

    /** Tells that the cards (count of them, their numbers, or the one card) come from a lease contract. */
    public static void showErrorIsLeaseContractCardMsg(int count, String numbers, DynamicObject card, IFormView view) {
        showCardsError(ResManager.loadKDString("%1$s张卡片来源于租赁合同，不能选择：%2$s", "FaUtils_0", "fi-fa-business"),
            count, numbers, card, view);
    }

    /** Tells that the cards are not cards of the org in force at the bill's date. */
    public static void showErrorRealCardMsg(int count, String numbers, DynamicObject card, IFormView view) {
        showCardsError(ResManager.loadKDString("%1$s张卡片在单据日期不是本组织的可用卡片：%2$s", "FaUtils_1", "fi-fa-business"),
            count, numbers, card, view);
    }

    /**
     * Those of the real cards that can be impaired on the impairment bill: a financial card in force
     * in the org for the bill's depreciation use with a net value above zero, and, when onlyReady,
     * the real card not taken by another bill.
     */
    public static Set<Long> getDecValCard(DynamicObject bill, long orgId, boolean onlyReady, Set<Long> cardIds) {
        Set<Long> cards = new HashSet<>();
        for (DynamicObject finCard : queryFinCards(new HashSet<>(cardIds))) {
            BigDecimal netValue = finCard.getBigDecimal("originalval").subtract(finCard.getBigDecimal("accumdepre"))
                .subtract(finCard.getBigDecimal("decval"));
            if (finCard.getLong(Fa.id("org")) == orgId && finCard.getLong(Fa.id("depreuse")) == bill.getLong(Fa.id("depreuse"))
                && netValue.signum() > 0 && (!onlyReady
                    || BizStatusEnum.READY.name().equals(finCard.getString(Fa.dot("realcard", "bizstatus"))))) {
                cards.add(finCard.getLong(Fa.id("realcard")));
            }
        }
        return cards;
    }

    /** The ids of the depreciation methods of the type. */
    public static Set<Object> getDepreMethodByType(String type) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject method : QueryServiceHelper.query("fa_depremethod", "id",
            new QFilter[] {new QFilter("type", "=", type)})) {
            ids.add(method.get("id"));
        }
        return ids;
    }

    /** Tells that the cards (count of them, their numbers, or the one card) cannot be impaired. */
    public static void showErrorNoDevRealCardMsg(int count, String numbers, DynamicObject card, IFormView view) {
        showCardsError(ResManager.loadKDString("%1$s张卡片没有可减值的财务卡片：%2$s", "FaUtils_2", "fi-fa-business"),
            count, numbers, card, view);
    }

    /** Tells that the cards already have business in the current period of the main book. */
    public static void showErrorIsCurPeriodCardMsg(int count, String numbers, DynamicObject card, IFormView view) {
        showCardsError(ResManager.loadKDString("%1$s张卡片在主账簿当前期间已发生业务，不能选择：%2$s", "FaUtils_3", "fi-fa-business"),
            count, numbers, card, view);
    }

    /** Tells the message of the cards: their count and their numbers, or the number of the one card. */
    private static void showCardsError(String template, int count, String numbers, DynamicObject card, IFormView view) {
        view.showErrorNotification(String.format(template, count, card == null ? numbers : card.getString("number")));
    }

    /** The org to filter by at first: the current user's org where it is among the choices, else the first choice. */
    public static String getDefaultOrgId(List<kd.bos.form.field.ComboItem> comboItems) {
        String orgId = String.valueOf(kd.bos.context.RequestContext.get().getOrgId());
        return comboItems.stream().anyMatch(item -> orgId.equals(item.getValue())) ? orgId : comboItems.get(0).getValue();
    }

    /** The primary keys of the rows selected in the list "billlistap" of the view. */
    public static Object[] getSelectedPks(IFormView view) {
        kd.bos.list.BillList list = view.getControl("billlistap");
        return list.getSelectedRows().stream().map(kd.bos.entity.datamodel.ListSelectedRow::getPrimaryKeyValue).toArray();
    }
}
