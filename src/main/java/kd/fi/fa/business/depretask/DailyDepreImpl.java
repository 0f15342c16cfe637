/*
 * Runs depreciation for a batch of asset books inside the operation's transaction.
 * beginOperationTransaction checks every book's latest log for its current period. If any book is
 * still in progress, it writes failure logs for the other books in a new transaction and throws.
 * Otherwise it calls depreciate for each book in turn. depreciate keeps one log object per book
 * and saves it again through writeLog at every change of state. It stops early on a voucher or on
 * unaudited cards, and otherwise reverses, recomputes, records and re-splits the period, taking
 * each card's amount from monthDepre or workloadDepre.
 */
package kd.fi.fa.business.depretask;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.FaDisDepreLogUtils;
import kd.fi.fa.common.util.ContextUtil;

/**
 * 资产账簿的计提折旧操作（fadepreciate）：按账簿当前期间计提其财务卡片的折旧，并把过程和结果记入计提折旧日志
 * （fa_disdepre_log，表 t_fa_disdepre_log）。
 * <p>
 * 每张满足计提条件的卡片按平均年限法计提：(原值 - 累计折旧 - 预计净残值) / 剩余使用期间数；工作量法（折旧方法类型 5）
 * 的卡片按本期工作量（fa_workload）占预计总工作量（预计使用量）计提：(原值 - 预计净残值) × 本期工作量 / 预计总工作量，
 * 以尚未计提的净额为限；均保留两位小数。同一期间重新计提时先冲回该期间原有的折旧。计提后写入账簿的折旧记录（t_fa_depre）
 * 并重新分摊。一批账簿中有正在计提的账簿时整批拒绝，其余账簿各记一条失败日志，结果为拒绝的原因。
 */
public class DailyDepreImpl extends AbstractOperationServicePlugIn {

    /** 计提工作台并发计提的线程数。 */
    public static final int THREAD_SIZE = 4;

    // 满足计提条件的已审核财务卡片，与计提工作台校验工作量时的条件相同
    private static final String CARD_SQL = "SELECT fid, frealcardid, fdepremethodid, fusedeptid, foriginalval, faccumdepre,"
        + " fpreresidualval, fpreusingamount"
        + " FROM T_FA_CARD_FIN WHERE fbillstatus = 'C' and forg = ? and fdepreuseid = ? and fendperiodid > ? and"
        + " (fbizperiodid < ? or (fbizperiodid = ? and fisneeddepre = '1')) and (fclearperiodid = 0 or fclearperiodid = ?)";

    /**
     * Checks every book before depreciating any, so a refusal leaves the data of all books
     * untouched.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String refused = null;
        List<DynamicObject> idle = new ArrayList<>();
        for (DynamicObject book : e.getDataEntities()) {
            Long periodId = book.getLong("curperiod_id");
            // Reads the latest log of this book for its current period, so logs of other periods
            // play no part.
            DynamicObject last = FaDisDepreLogUtils.queryLastestDepreLog((Long) book.getPkValue(), periodId);
            // A book with no log yet, or whose latest log is in any state other than DOING ("B"),
            // may be depreciated.
            if (last == null || !DepreStatusEnum2.DOING.getValue().equals(last.getString("status"))) {
                idle.add(book);
            } else if (refused == null) {
                refused = String.format(ResManager.loadKDString("资产账簿[%s]正在计提折旧，请稍后再试。",
                    "DailyDepreImpl_0", "fi-fa-business"), book.getString("name"));
            }
        }
        if (refused != null) {
            // 拒绝的日志不随操作回滚
            try (TXHandle h = TX.requiresNew()) {
                for (DynamicObject book : idle) {
                    // Each idle book gets a FAI log with count 0 and the refusal message as its
                    // result.
                    writeLog(newLog(book), DepreStatusEnum2.FAI, 0, refused);
                }
            }
            // Throwing ends the operation, so no book in the batch is depreciated.
            throw new KDBizException(refused);
        }
        // A voucher or unaudited cards make depreciate return after logging, not throw, so the
        // remaining books still go ahead.
        for (DynamicObject book : e.getDataEntities()) {
            depreciate(book);
        }
    }

    private DynamicObject newLog(DynamicObject book) {
        // Only the operation variable "fromFaDepreEditPlugin" with the text "true" marks the log
        // as coming from the workbench. When the variable is absent, the default "false" applies.
        boolean fromWorkbench = "true".equals(getOption().getVariableValue("fromFaDepreEditPlugin", "false"));
        // Each call makes a new unsaved log, and writeLog saves it.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fa_disdepre_log");
        log.set("assetbook", book.getPkValue());
        log.set("period", book.getLong("curperiod_id"));
        log.set("ismanual", true);
        log.set("fromentityname", fromWorkbench ? "fa_new_depre" : "fa_assetbook");
        log.set("isnew", true);
        log.set("creator", ContextUtil.getUserId());
        log.set("createtime", new Date());
        return log;
    }

    private void depreciate(DynamicObject book) {
        long bookId = (Long) book.getPkValue();
        long orgId = book.getLong("org_id");
        long depreUseId = book.getLong("depreuse_id");
        long periodId = book.getLong("curperiod_id");
        DynamicObject log = newLog(book);
        // Saves the DOING state before any check runs. Every exit below then rewrites this same
        // log object with its final state.
        writeLog(log, DepreStatusEnum2.DOING, 0, null);

        // A voucher for this period stops the run with a FAI log, before anything is reversed.
        if (FaDepreUtil.hasVoucher(orgId, depreUseId, periodId, false)) {
            writeLog(log, DepreStatusEnum2.FAI, 0, ResManager.loadKDString("本期折旧已生成凭证，不能重新计提折旧。",
                "DailyDepreImpl_1", "fi-fa-business"));
            return;
        }
        // 本期及以前期间未审核的财务卡片要先处理完，才能计提
        List<Object> unaudited = new ArrayList<>();
        // Parameters in order: org, depreciation use, period. The query collects every card of
        // this org and depreciation use, in this or an earlier period, whose status is not 'C'.
        try (DataSet ds = DB.queryDataSet(getClass().getName(), FaConstants.faDBRoute,
            "SELECT fid FROM T_FA_CARD_FIN WHERE fbillstatus <> 'C' and forg = ? and fdepreuseid = ? and fbizperiodid <= ?",
            new Object[] {orgId, depreUseId, periodId})) {
            for (Row row : ds) {
                unaudited.add(row.getLong("fid"));
            }
        }
        if (!unaudited.isEmpty()) {
            Map<String, Object[]> unfinished = new HashMap<>();
            unfinished.put("fa_card_fin", unaudited.toArray());
            // The result tag maps the entity name to the card ids, for example
            // {"fa_card_fin":[101,102]}, so the unfinished cards can be found later.
            log.set("result_tag", SerializationUtils.toJsonString(unfinished));
            writeLog(log, DepreStatusEnum2.NEED_RE_DEPRE, 0, ResManager.loadKDString("存在未审核的财务卡片。",
                "DailyDepreImpl_2", "fi-fa-business"));
            return;
        }

        // 冲回本期已计提的折旧
        DB.execute(FaConstants.faDBRoute, "UPDATE T_FA_CARD_FIN c SET faccumdepre = faccumdepre - (SELECT SUM(d.famount)"
            + " FROM t_fa_depre_detail d WHERE d.ffincardid = c.fid and d.fassetbookid = ? and d.fperiodid = ?)"
            + " WHERE c.fid IN (SELECT ffincardid FROM t_fa_depre_detail WHERE fassetbookid = ? and fperiodid = ?)",
            new Object[] {bookId, periodId, bookId, periodId});
        // Clears the period's details so that each card below gets exactly one fresh row.
        DB.execute(FaConstants.faDBRoute, "DELETE FROM t_fa_depre_detail WHERE fassetbookid = ? and fperiodid = ?",
            new Object[] {bookId, periodId});
        // Collects the ids of the workload depreciation methods, whose type is "5".
        Set<Long> workloadMethods = new HashSet<>();
        for (DynamicObject method : QueryServiceHelper.query("fa_depremethod", "id",
            new QFilter[] {new QFilter("type", "=", "5")})) {
            workloadMethods.add(method.getLong("id"));
        }
        Map<Long, BigDecimal> workloads = new HashMap<>();
        for (DynamicObject workload : QueryServiceHelper.query("fa_workload", "realcard, workload", new QFilter[] {
            new QFilter("period", "=", periodId), new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId)})) {
            // Sums several workload records of one real card, for example 100 and 50 give 150. A
            // card with no record counts as 0, and workloadDepre then returns 0.
            workloads.merge(workload.getLong("realcard"), workload.getBigDecimal("workload"), BigDecimal::add);
        }
        int count = 0;
        // CARD_SQL reads the card rows after the reversal, so faccumdepre here excludes this
        // period. The parameters are org, depreciation use, then the period four times: end
        // period, the two business period checks, and the clear period.
        try (DataSet cards = DB.queryDataSet(getClass().getName(), FaConstants.faDBRoute, CARD_SQL,
            new Object[] {orgId, depreUseId, periodId, periodId, periodId, periodId})) {
            for (Row card : cards) {
                BigDecimal amount = workloadMethods.contains(card.getLong("fdepremethodid"))
                    ? workloadDepre(card, workloads.getOrDefault(card.getLong("frealcardid"), BigDecimal.ZERO))
                    : monthDepre(card, bookId, periodId);
                // A detail row is written for every qualifying card, even when its amount is 0.
                DB.execute(FaConstants.faDBRoute, "INSERT INTO t_fa_depre_detail (forgid, fdepreuseid, fassetbookid,"
                    + " fperiodid, ffincardid, fusedeptid, famount) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    new Object[] {orgId, depreUseId, bookId, periodId, card.getLong("fid"), card.getLong("fusedeptid"), amount});
                // This update does not change the row already read, and each card is visited only
                // once.
                DB.execute(FaConstants.faDBRoute, "UPDATE T_FA_CARD_FIN SET faccumdepre = faccumdepre + ? WHERE fid = ?",
                    new Object[] {amount, card.getLong("fid")});
                // Counts cards processed, including those with a zero amount.
                count++;
            }
        }
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // Replaces any earlier depreciation record of this book and period with exactly one new
        // row.
        DB.execute(FaConstants.faDBRoute, "DELETE FROM t_fa_depre WHERE fassetbookid = ? and fperiodid = ?",
            new Object[] {bookId, periodId});
        DB.execute(FaConstants.faDBRoute, "INSERT INTO t_fa_depre (fassetbookid, fdepreuseid, fperiodid, fdeprestatus,"
            + " fauditdate, fauditorid, fcreatetime, fcreatorid) VALUES (?, ?, ?, '2', ?, ?, ?, ?)",
            new Object[] {bookId, depreUseId, periodId, now, ContextUtil.getUserId(), now, ContextUtil.getUserId()});
        // Rebuilds the period's department summaries from the details just written. If it throws,
        // the whole operation rolls back.
        new DepreSplitSum().repairDepreSplit(orgId, depreUseId, periodId);
        writeLog(log, DepreStatusEnum2.SUC, count, null);
    }

    /** 卡片本期折旧额：剩余使用期间数为本期在内尚未计提的期间数；已无剩余期间时为 0。 */
    private BigDecimal monthDepre(Row card, long bookId, long periodId) {
        int depredPeriods;
        try (DataSet ds = DB.queryDataSet(getClass().getName(), FaConstants.faDBRoute,
            "SELECT COUNT(DISTINCT fperiodid) cnt FROM t_fa_depre_detail WHERE ffincardid = ? and fperiodid < ?",
            new Object[] {card.getLong("fid"), periodId})) {
            // COUNT always returns one row, so next() is safe here. Only earlier periods are
            // counted, which leaves the current period out.
            depredPeriods = ds.next().getInteger("cnt");
        }
        // fpreusingamount is the planned number of periods. Example: 60 planned and 12 already
        // depreciated leave 48.
        int remaining = card.getInteger("fpreusingamount") - depredPeriods;
        if (remaining <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal net = card.getBigDecimal("foriginalval").subtract(card.getBigDecimal("faccumdepre"))
            .subtract(card.getBigDecimal("fpreresidualval"));
        // Example: originalval 12000, accumdepre 2000, residual 400 and 48 periods remaining give
        // 9600 / 48 = 200.00.
        return net.divide(BigDecimal.valueOf(remaining), 2, RoundingMode.HALF_UP);
    }

    /** 工作量法卡片本期折旧额：(原值 - 预计净残值) × 本期工作量 / 预计总工作量，不超过尚未计提的净额；没有预计总工作量时为 0。 */
    private BigDecimal workloadDepre(Row card, BigDecimal workload) {
        // For these cards fpreusingamount holds the planned total workload.
        int total = card.getInteger("fpreusingamount");
        BigDecimal depreciable = card.getBigDecimal("foriginalval").subtract(card.getBigDecimal("fpreresidualval"));
        BigDecimal left = depreciable.subtract(card.getBigDecimal("faccumdepre"));
        if (total <= 0 || left.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        // Example: originalval 10000 and residual 1000 give 9000. With a total of 3000 and a
        // workload of 150, that is 9000 × 150 / 3000 = 450.00. If accumdepre is 8800, only 200 is
        // left, so the result is 200.
        return depreciable.multiply(workload).divide(BigDecimal.valueOf(total), 2, RoundingMode.HALF_UP).min(left);
    }

    /** 保存日志的状态、卡片数和结果。 */
    private void writeLog(DynamicObject log, DepreStatusEnum2 status, int count, String result) {
        log.set("status", status.getValue());
        // allcount and depredcount both take the same count.
        log.set("allcount", count);
        log.set("depredcount", count);
        log.set("result", result);
        // Saves the same log object each time, so its later state replaces the earlier one.
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
