/*
 * Generates cards in bulk. genCards builds real cards from a template and passes them in batches
 * to save. save makes one finance card per real card and book, then stores both kinds. Each book
 * supplies the depreuse, basecurrency and current period of its finance cards.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;

/**
 * 批量生成卡片（大数据量验证用）。
 */
public class FaGenBigDataUtils {

    /**
     * 以实物卡片为模板，在资产类别下生成第 start 至 end - 1 张已审核的实物卡片（编码：模板编码-类别编码-序号，masterid 为自身 id），
     * 每张在每个账簿下生成一张已审核的财务卡片（账簿当前期间入账，生效至最大期间）；每 batchSize 张保存一次。
     */
    public static void genCards(DynamicObject realCard, DynamicObject cate, int start, int end, int batchSize, List<DynamicObject> books) {
        // The batch is reused and cleared after each save, so at most batchSize real cards are
        // held at once.
        List<DynamicObject> batch = new ArrayList<>(batchSize);
        for (int i = start; i < end; i++) {
            DynamicObject card = BusinessDataServiceHelper.newDynamicObject("fa_card_real");
            // The id is generated before saving so masterid can be set equal to it right away.
            long id = DBServiceHelper.genLongIds("t_fa_card_real", 1)[0];
            card.setPkValue(id);
            card.set("masterid", id);
            // For example, template "RC001", category "C01" and i = 5 give "RC001-C01-5".
            card.set("number", realCard.getString("number") + "-" + cate.getString("number") + "-" + i);
            card.set("assetname", realCard.getString("assetname"));
            card.set("org", realCard.getDynamicObject("org"));
            card.set("assetcat", cate);
            card.set("isbak", false);
            card.set("bizstatus", BizStatusEnum.READY.name());
            card.set("billstatus", "C");
            batch.add(card);
            // A batch is saved when it is full or at the last index, so a short tail is still
            // saved. start 0, end 25 and batchSize 10 save 10, 10, then 5. When start is not below
            // end, nothing is made.
            if (batch.size() == batchSize || i == end - 1) {
                save(batch, books);
                batch.clear();
            }
        }
    }

    private static void save(List<DynamicObject> cards, List<DynamicObject> books) {
        // Sized for one finance card per real card and book.
        List<DynamicObject> finCards = new ArrayList<>(cards.size() * books.size());
        for (DynamicObject card : cards) {
            for (DynamicObject book : books) {
                DynamicObject finCard = BusinessDataServiceHelper.newDynamicObject("fa_card_fin");
                finCard.set("number", card.getString("number"));
                finCard.set("realcard", card);
                finCard.set("org", card.getDynamicObject("org"));
                finCard.set("assetbook", book);
                finCard.set("depreuse", book.getDynamicObject("depreuse"));
                finCard.set("basecurrency", book.getDynamicObject("basecurrency"));
                finCard.set("period", book.getDynamicObject("curperiod"));
                // Both the posting period and the business period are set to the book's current
                // period.
                finCard.set("bizperiod", book.getDynamicObject("curperiod"));
                finCard.set("endperiod", FaUtils.MAX_END_PERIOD);
                finCard.set("assetcat", card.getDynamicObject("assetcat"));
                finCard.set("billstatus", "C");
                finCards.add(finCard);
            }
        }
        // The real cards are saved before the finance cards that reference them.
        SaveServiceHelper.save(cards.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(finCards.toArray(new DynamicObject[0]));
    }
}
