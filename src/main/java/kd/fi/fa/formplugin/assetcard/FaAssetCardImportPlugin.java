/*
 * Runs after a row is imported into an asset card form and fills the card's financial entry with a
 * financial card built from that entry's "fin_"-prefixed columns. A financial card is first
 * generated for the card and looked up by depreciation use. The depreciation use must belong to an
 * asset book of the card's organization. Matching columns are then copied onto the financial card,
 * and its net worth and net amount are recalculated. For the "fa_asset_card" entity, the card's
 * period and business period are also resolved from the financial account date.
 */
package kd.fi.fa.formplugin.assetcard;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UserProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.cardgenerate.CardGenerateHelper;
import kd.fi.fa.cache.FaImportCardThreadCacheUtil;
import kd.fi.fa.common.util.Fa;

public class FaAssetCardImportPlugin extends AbstractFormPlugin {

	@Override
	public void afterImportData(ImportDataEventArgs eventArgs) {
		DynamicObject assetCard = this.getModel().getDataEntity(true);
		// Cards imported through the initial-card entity are flagged as initial cards.
		if (assetCard.getDataEntityType().getName().equals("fa_asset_initcard")) {
			assetCard.set("initialcard", true);
		}
		// 财务分录
		DynamicObjectCollection finentry = assetCard.getDynamicObjectCollection("finentry");
		List<DynamicObject> realCardList = new ArrayList<>(1);
		realCardList.add(assetCard);
		String entityName = getModel().getDataEntity().getDynamicObjectType().getName();
		// The result is keyed first by asset card id and then by depreciation use id.
		Map<Long, Map<Long, DynamicObject>> finCardMap = CardGenerateHelper
				.generateFinCardForAssetCard(realCardList, entityName);
		// This can be null when nothing was generated for this card; the lookup further down
		// checks for that.
		Map<Long, DynamicObject> depreUseCardMap = finCardMap.get(assetCard.getLong("id"));
		// This check runs after generation, but any entry count above one still aborts the import
		// with an exception.
		if (finentry.size() > 1) {
			throw new KDBizException(ResManager.loadKDString("资产卡片财务分录暂不支持录入多张财务卡片。",
					"FaAssetCardImportPlugin_2", "fi-fa-formplugin", new Object[] {}));
		}
		DynamicObjectCollection collection = QueryServiceHelper.query("fa_assetbook", "depreuse",
				new QFilter[] { new QFilter("org", "=", assetCard.getLong(Fa.id("org"))) });
		// These are the depreciation uses of every asset book in the card's organization; the loop
		// checks each entry against this set.
		Set<Long> depreUseIds = collection.stream().map(assetBookRow -> assetBookRow.getLong("depreuse")).collect(Collectors.toSet());
		// Only cards not loaded from the database are marked as merged.
		if (!assetCard.getDataEntityState().getFromDatabase()) {
			assetCard.set("mergedcard", Boolean.TRUE);
		}
		assetCard.set("isimport", Boolean.TRUE);
		for (DynamicObject row : finentry) {
			DataEntityPropertyCollection assetEntryImportProps = row.getDynamicObjectType().getProperties();
			long depreuseId = row.getLong("fin_depreuse.id");
			// An entry with no depreciation use is left unchanged.
			if (0L == depreuseId) {
				continue;
			}
			DynamicObject depreUseFinCard;
			if (!depreUseIds.contains(depreuseId)) {
				eventArgs.addCancelMessage(0, 0, ResManager.loadKDString(
						"当前核算组织的所有资产账簿中不存在录入的折旧用途。", "FaAssetCardImportPlugin_3", "fi-fa-formplugin", new Object[] {}));
				eventArgs.setCancel(true);
				// Returning here skips the remaining entries and the cache clearing at the end.
				return;
			}
			// A generated card is used when there is one. Otherwise the entry's own card is used,
			// with its department and category taken from the card header.
			if (null != depreUseCardMap && depreUseCardMap.containsKey(depreuseId)) {
				depreUseFinCard = depreUseCardMap.get(depreuseId);
			} else {
				depreUseFinCard = row.getDynamicObject("fincard");
				depreUseFinCard.set("depredept", assetCard.get("headusedept"));
				depreUseFinCard.set("assetcat", assetCard.get("assetcat"));
			}
			for (IDataEntityProperty importProp : assetEntryImportProps) {
				String importPropName = importProp.getName();
				// The test is contains, not startsWith, and base currency columns are never
				// copied. For example, "fin_depreuse" is split on "fin_" and its last piece,
				// "depreuse", becomes the target field.
				if(importPropName.contains("fin_") && !importPropName.equals("fin_basecurrency") && !importPropName.equals("fin_basecurrency_id")) {
					String[] finFieldSplit = importPropName.split("fin_");
					String finField = finFieldSplit[finFieldSplit.length - 1];
					// Reference-type columns set both the id field and the object field.
					if (importProp instanceof BasedataProp || importProp instanceof OrgProp || importProp instanceof UserProp || importProp instanceof AssistantProp) {
						depreUseFinCard.set(finField + "_id", row.getLong(importPropName + ".id"));
						depreUseFinCard.set(finField, row.getDynamicObject(importPropName));
					} else if (importProp instanceof DateProp) {
						depreUseFinCard.set(finField, row.getDate(importPropName));
					} else if (importProp instanceof AmountProp || importProp instanceof DecimalProp) {
						depreUseFinCard.set(finField, row.getBigDecimal(importPropName));
					} else if (importProp instanceof BooleanProp) {
						depreUseFinCard.set(finField, row.getBoolean(importPropName));
					} else if (importProp instanceof LongProp) {
						depreUseFinCard.set(finField, row.getLong(importPropName));
					} else if (importProp instanceof IntegerProp) {
						depreUseFinCard.set(finField, row.getInt(importPropName));
					} else {
						depreUseFinCard.set(finField, row.getString(importPropName));
					}
				}
			}
			// 计算净值、净额
			IObjWrapper objWrapper = new DynamicObjectWrapper(depreUseFinCard);
			// This runs after every column is copied, so both values come from the imported
			// figures.
			FinCardCalc.setNetWorth(objWrapper);
			FinCardCalc.setNetAmount(objWrapper);
			row.set("fincard", depreUseFinCard);
			row.set("fincard_id", depreUseFinCard.getLong("id"));
			if ("fa_asset_card".equals(entityName)) {
				// 获取资产账簿，缓存
				DynamicObject assetBook = depreUseFinCard.getDynamicObject("assetbook");
				DynamicObject periodType;
				// If the loaded book object carries the period type field it is read directly;
				// otherwise the book is fetched by its key through the thread cache.
				if(assetBook.getDataEntityType().getProperties().containsKey("periodtype")){
                    periodType = depreUseFinCard.getDynamicObject("assetbook").getDynamicObject("periodtype");
                } else {
                    DynamicObject loadAssetBook = FaImportCardThreadCacheUtil.getAssetBookById(assetBook.getPkValue());
					periodType = loadAssetBook.getDynamicObject("periodtype");
                }
				Date finAccountDate = depreUseFinCard.getDate("finaccountdate");
				DynamicObject bizPeriod = FaImportCardThreadCacheUtil.getBizPeriod(periodType.getPkValue(), finAccountDate);
				// A financial account date with no matching period rejects the import, and the
				// message includes that date.
				if (bizPeriod == null) {
					throw new KDBizException(
							String.format(ResManager.loadKDString("%s在系统中找不到对应的期间，请维护期间后再试",
									"FinCardImportHandler_7",
									"fi-fa-formplugin", new Object[0]), finAccountDate));
				}
				// The period and the business period both get the same period id.
				depreUseFinCard.set(Fa.id("period"), bizPeriod.get("id"));
				depreUseFinCard.set(Fa.id("bizperiod"), bizPeriod.get("id"));
			}
		}
		// Cached entries for the financial card table are dropped once all entries have been
		// handled.
		new DataEntityCacheManager("t_fa_card_fin").removeByDt();
	}
}
