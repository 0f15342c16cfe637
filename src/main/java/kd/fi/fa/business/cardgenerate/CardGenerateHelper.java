/*
 * Builds unsaved financial cards from asset cards, one for each asset book of the asset card's
 * org. Books are loaded with a separate query for each asset card, and the card takes its
 * depreciation use and base currency from the book. The rest comes from the asset card. The caller
 * has to save the cards.
 */
package kd.fi.fa.business.cardgenerate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 由资产卡片生成财务卡片。
 */
public class CardGenerateHelper {

    /**
     * 为每张资产卡片在其核算组织的每个资产账簿下生成一张财务卡片（未保存），带出组织、账簿、折旧用途、
     * 本位币、编码、使用部门和资产类别。结果按资产卡片 id、折旧用途 id 取。
     */
    public static Map<Long, Map<Long, DynamicObject>> generateFinCardForAssetCard(List<DynamicObject> assetCards,
            String entityName) {
        // An empty asset card list gives an empty map.
        Map<Long, Map<Long, DynamicObject>> cards = new HashMap<>(assetCards.size());
        for (DynamicObject assetCard : assetCards) {
            Map<Long, DynamicObject> byDepreUse = new HashMap<>();
            // Finds every asset book whose org is the asset card's org_id, and no other filter
            // applies.
            DynamicObject[] books = BusinessDataServiceHelper.load("fa_assetbook", "id,org,depreuse,basecurrency",
                new QFilter[] {new QFilter("org", "=", assetCard.getLong("org_id"))});
            for (DynamicObject book : books) {
                DynamicObject finCard = BusinessDataServiceHelper.newDynamicObject("fa_card_fin");
                finCard.set("org", assetCard.get("org"));
                finCard.set("assetbook", book);
                finCard.set("depreuse", book.get("depreuse"));
                finCard.set("basecurrency", book.get("basecurrency"));
                finCard.set("number", assetCard.get("number"));
                // The card's depreciation department comes from the asset card's headusedept.
                finCard.set("depredept", assetCard.get("headusedept"));
                finCard.set("assetcat", assetCard.get("assetcat"));
                // Keyed by depreciation use id, so two books of one org with the same depreciation
                // use leave only the card of the later one.
                byDepreUse.put(book.getLong("depreuse_id"), finCard);
            }
            // An org without books still gets an entry, holding an empty inner map.
            cards.put(assetCard.getLong("id"), byDepreUse);
        }
        return cards;
    }
}
