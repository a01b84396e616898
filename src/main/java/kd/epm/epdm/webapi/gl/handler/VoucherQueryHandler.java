/*
 * Reads rows of the gl_voucher entity as Object arrays with one column per selector, where
 * selectors under "entries.assgrp." are filled from auxiliary-accounting info maps instead of
 * being read straight from the row. doQuery turns the selectors into FieldMappings and picks one
 * of two paths. When an assgrp filter is present, it first fetches voucher, entry and assgrp ids
 * inside the batch window and keeps only the ids whose assgrp info passes the filter. It then
 * re-queries those ids in IN batches of BATCH_IN_LIMIT. Without a filter, one windowed query
 * builds the rows, and any assgrp columns are filled in afterwards from a single info lookup.
 */
package kd.epm.epdm.webapi.gl.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证查询处理器
 * 有辅助核算过滤时，先查出凭证、分录与辅助核算 ID，过滤后再分批查询凭证数据
 */
public class VoucherQueryHandler extends AbstractQueryServiceHandler {
    private static final String GL_VOUCHER = "gl_voucher";
    private static final String ENTRIES_PREFIX = "entries.";

    /**
     * ASSGRP columns come from assgrp info, ENTRY columns are entry-level row paths that force
     * entry-granular results, and NORMAL columns are voucher-level paths read directly.
     */
    private enum FieldType {
        NORMAL, ENTRY, ASSGRP
    }

    /**
     * Holds one entry per selector, at the same index as its output column; rowPath is null for
     * ASSGRP and null selectors, while typeNumber and subField are the two keys into an assgrp
     * info map.
     */
    private static final class FieldMapping {
        final FieldType type;
        final String rowPath;
        final String typeNumber;
        final String subField;

        FieldMapping(FieldType type, String rowPath, String typeNumber, String subField) {
            this.type = type;
            this.rowPath = rowPath;
            this.typeNumber = typeNumber;
            this.subField = subField;
        }
    }

    /**
     * The assgrp test must come before the ENTRIES_PREFIX test, because "entries.assgrp." also
     * starts with "entries." and would otherwise be treated as ENTRY.
     */
    private FieldMapping[] buildFieldMappings(List<String> selectorList) {
        String assgrpPrefix = ENTRIES_PREFIX + "assgrp.";
        FieldMapping[] mappings = new FieldMapping[selectorList.size()];
        for (int i = 0; i < selectorList.size(); i++) {
            String sel = selectorList.get(i);
            if (sel == null) {
                // A null selector still takes a column, but with no path it always yields null.
                mappings[i] = new FieldMapping(FieldType.NORMAL, null, null, null);
            } else if (sel.startsWith(assgrpPrefix)) {
                // Example: "entries.assgrp.dept.number" gives rest "dept.number" and lastDot 4, so
                // typeNumber is "dept" and subField is "number"; "entries.assgrp.dept" has no dot,
                // so both keys stay null.
                String rest = sel.substring(assgrpPrefix.length());
                int lastDot = rest.lastIndexOf('.');
                if (lastDot > 0) {
                    mappings[i] = new FieldMapping(
                            FieldType.ASSGRP, null, rest.substring(0, lastDot), rest.substring(lastDot + 1));
                } else {
                    mappings[i] = new FieldMapping(FieldType.ASSGRP, null, null, null);
                }
            } else if (sel.startsWith(ENTRIES_PREFIX)) {
                mappings[i] = new FieldMapping(FieldType.ENTRY, sel, null, null);
            } else {
                mappings[i] = new FieldMapping(FieldType.NORMAL, sel, null, null);
            }
        }
        return mappings;
    }

    @Override
    protected List<Object[]> doQuery(DynamicObject taskInfo, Map<String, Object> dynamicParams, List<String> selectors) {
        // Null selectors become an empty list, so every returned row has zero columns.
        List<String> selectorList = selectors != null ? selectors : new ArrayList<>();
        FieldMapping[] mappings = buildFieldMappings(selectorList);
        QFilter[] qfilters = buildQFilters(taskInfo, dynamicParams);
        boolean needAssgrpFilter = hasAssgrpFilter(dynamicParams);
        boolean needAssgrpExpand = hasAssgrpExpand(mappings);
        boolean needEntryField = hasEntryField(mappings);
        // batch_start and batch_size set the window passed to DataSet.limit on the first query
        // only; the defaults are 0 and 100000.
        int batchStart = getIntParam(dynamicParams, "batch_start", 0);
        int batchSize = getIntParam(dynamicParams, "batch_size", 100000);

        if (needAssgrpFilter) {
            return doQueryWithAssgrpFilter(qfilters, mappings, dynamicParams, needAssgrpExpand, needEntryField,
                    batchStart, batchSize);
        }
        return doQueryWithoutAssgrpFilter(qfilters, mappings, needAssgrpExpand, batchStart, batchSize);
    }

    /**
     * Accepts a Number, truncated by intValue, or a numeric String; a missing key, another type or
     * an unparsable string falls back to the default.
     */
    private int getIntParam(Map<String, Object> params, String key, int defaultValue) {
        if (params == null) {
            return defaultValue;
        }
        Object val = params.get(key);
        if (val instanceof Number) {
            return ((Number) val).intValue();
        }
        if (val instanceof String) {
            try {
                return Integer.parseInt((String) val);
            } catch (NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }

    /**
     * The window limits the (voucher, entry) id rows of the first query, not the final output; the
     * re-queries that follow have no limit.
     */
    private List<Object[]> doQueryWithAssgrpFilter(
            QFilter[] qfilters,
            FieldMapping[] mappings,
            Map<String, Object> dynamicParams,
            boolean needAssgrpExpand,
            boolean needEntryField,
            int batchStart,
            int batchSize) {
        Map<Long, List<long[]>> assgrpToIdPairs = new LinkedHashMap<>();
        QFilter qAssgrpId = new QFilter(ENTRIES_PREFIX + "assgrp", "!=", 0L);
        // The filter array is copied before the extra condition is appended, so the caller's array
        // is left unchanged.
        qfilters = Arrays.copyOf(qfilters, qfilters.length + 1);
        qfilters[qfilters.length - 1] = qAssgrpId;
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                this.getClass().getName(), GL_VOUCHER, "id," + ENTRIES_PREFIX + "id," + ENTRIES_PREFIX + "assgrp",
                qfilters, null).limit(batchStart, batchSize)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                long assgrpId = row.getLong(ENTRIES_PREFIX + "assgrp");
                // Skips zero ids in case any still come back despite the "!=" 0 condition.
                if (assgrpId == 0L) {
                    continue;
                }
                long voucherId = row.getLong("id");
                long entryId = row.getLong(ENTRIES_PREFIX + "id");
                assgrpToIdPairs
                        .computeIfAbsent(assgrpId, k -> new ArrayList<>())
                        .add(new long[] {voucherId, entryId});
            }
        }
        // A null result means the window held no rows at all, while the empty list below means
        // rows existed but none matched the filter.
        if (assgrpToIdPairs.isEmpty()) {
            return null;
        }

        Map<Long, Map<String, Map<String, Object>>> assgrpInfoMap =
                selectAssgrpInfoMap(assgrpToIdPairs.keySet());
        Map<String, Map<String, Set<String>>> assgrpFilter = buildAssgrpFilter(dynamicParams);
        Set<Long> validAssgrpIds = new HashSet<>();
        for (Long assgrpId : assgrpToIdPairs.keySet()) {
            if (matchesAssgrpFilter(assgrpInfoMap.get(assgrpId), assgrpFilter)) {
                validAssgrpIds.add(assgrpId);
            }
        }
        if (validAssgrpIds.isEmpty()) {
            return Collections.emptyList();
        }

        // Keying by entry id removes duplicate entries, and the set removes duplicate vouchers;
        // output order follows iteration over validAssgrpIds, a HashSet, not the order of the
        // first query.
        Map<Long, Long> entryToVoucherId = new LinkedHashMap<>();
        Set<Long> validVoucherIds = new LinkedHashSet<>();
        for (Long assgrpId : validAssgrpIds) {
            for (long[] pair : assgrpToIdPairs.get(assgrpId)) {
                // needEntryField is also true whenever an ASSGRP column exists, so assgrp
                // expansion always goes through the entry-level path.
                if (needEntryField) {
                    entryToVoucherId.put(pair[1], pair[0]);
                } else {
                    validVoucherIds.add(pair[0]);
                }
            }
        }

        String selectFields = buildSelectFields(mappings);
        // Passing null makes extractRow skip the assgrp lookup and leave ASSGRP columns null.
        Map<Long, Map<String, Map<String, Object>>> expandMap = needAssgrpExpand ? assgrpInfoMap : null;
        if (needEntryField) {
            return batchQueryByEntryId(
                    new ArrayList<>(entryToVoucherId.keySet()), entryToVoucherId, selectFields, mappings, expandMap);
        }
        return batchQueryById(new ArrayList<>(validVoucherIds), selectFields, mappings, expandMap);
    }

    private List<Object[]> doQueryWithoutAssgrpFilter(
            QFilter[] qfilters, FieldMapping[] mappings, boolean needAssgrpExpand, int batchStart, int batchSize) {
        // buildSelectFields adds entries.assgrp whenever an ASSGRP mapping exists, which is
        // exactly the condition of needAssgrpExpand, so the getLong below always has its column.
        String selectFields = buildSelectFields(mappings);
        if (!needAssgrpExpand) {
            List<Object[]> dataList = new ArrayList<>();
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    this.getClass().getName(), GL_VOUCHER, selectFields, qfilters, null).limit(batchStart, batchSize)) {
                while (ds.hasNext()) {
                    dataList.add(extractRow(ds.next(), mappings, null));
                }
            }
            // Returns null rather than an empty list when the window is empty, as the filtered
            // path does.
            return dataList.isEmpty() ? null : dataList;
        }

        List<Object[]> dataList = new ArrayList<>();
        // rowAssgrpIds runs in step with dataList, so it keeps zero ids to stay aligned, while
        // assgrpIds holds only the distinct non-zero ids for the lookup.
        List<Long> rowAssgrpIds = new ArrayList<>();
        Set<Long> assgrpIds = new LinkedHashSet<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                        this.getClass().getName(), GL_VOUCHER, selectFields, qfilters, null)
                .limit(batchStart, batchSize)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                dataList.add(extractRowWithoutAssgrp(row, mappings));
                long assgrpId = row.getLong(ENTRIES_PREFIX + "assgrp");
                rowAssgrpIds.add(assgrpId);
                if (assgrpId != 0) {
                    assgrpIds.add(assgrpId);
                }
            }
        }
        if (dataList.isEmpty()) {
            return null;
        }
        // One info lookup covers the whole window instead of one lookup per row.
        Map<Long, Map<String, Map<String, Object>>> assgrpInfoMap = selectAssgrpInfoMap(assgrpIds);
        fillAssgrpFields(dataList, rowAssgrpIds, mappings, assgrpInfoMap);
        return dataList;
    }

    /**
     * Slices entry ids into batches of BATCH_IN_LIMIT (with limit L: 0..L-1, L..2L-1, and so on,
     * the last one shorter). Each batch filters on both its vouchers' ids and its exact entry ids.
     */
    private List<Object[]> batchQueryByEntryId(
            List<Long> entryIdList,
            Map<Long, Long> entryToVoucherId,
            String selectFields,
            FieldMapping[] mappings,
            Map<Long, Map<String, Map<String, Object>>> assgrpInfoMap) {
        List<Object[]> dataList = new ArrayList<>();
        for (int offset = 0; offset < entryIdList.size(); offset += BATCH_IN_LIMIT) {
            List<Long> batch = entryIdList.subList(offset, Math.min(offset + BATCH_IN_LIMIT, entryIdList.size()));
            // Collects the distinct vouchers owning this batch's entries, so the id IN list is at
            // most as long as the entry list.
            Set<Long> batchVoucherIds = new HashSet<>();
            for (Long eid : batch) {
                Long vid = entryToVoucherId.get(eid);
                if (vid != null) {
                    batchVoucherIds.add(vid);
                }
            }
            QFilter idFilter = new QFilter("id", "in", batchVoucherIds);
            QFilter entryFilter = new QFilter(ENTRIES_PREFIX + "id", "in", new HashSet<>(batch));
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    this.getClass().getName(), GL_VOUCHER, selectFields, new QFilter[] {idFilter, entryFilter}, null)) {
                while (ds.hasNext()) {
                    dataList.add(extractRow(ds.next(), mappings, assgrpInfoMap));
                }
            }
        }
        return dataList;
    }

    /**
     * Used only when there are no ENTRY or ASSGRP columns, so each batch returns voucher-level
     * rows for up to BATCH_IN_LIMIT voucher ids.
     */
    private List<Object[]> batchQueryById(
            List<Long> voucherIdList,
            String selectFields,
            FieldMapping[] mappings,
            Map<Long, Map<String, Map<String, Object>>> assgrpInfoMap) {
        List<Object[]> dataList = new ArrayList<>();
        for (int offset = 0; offset < voucherIdList.size(); offset += BATCH_IN_LIMIT) {
            List<Long> batch = voucherIdList.subList(offset, Math.min(offset + BATCH_IN_LIMIT, voucherIdList.size()));
            QFilter idFilter = new QFilter("id", "in", new HashSet<>(batch));
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    this.getClass().getName(), GL_VOUCHER, selectFields, idFilter.toArray(), null)) {
                while (ds.hasNext()) {
                    dataList.add(extractRow(ds.next(), mappings, assgrpInfoMap));
                }
            }
        }
        return dataList;
    }

    /**
     * When assgrpInfoMap is non-null, the row must contain entries.assgrp; this holds because the
     * map is passed only when ASSGRP columns exist.
     */
    private Object[] extractRow(
            Row row, FieldMapping[] mappings, Map<Long, Map<String, Map<String, Object>>> assgrpInfoMap) {
        Map<String, Map<String, Object>> dimMap = null;
        if (assgrpInfoMap != null) {
            long assgrpId = row.getLong(ENTRIES_PREFIX + "assgrp");
            // A zero id, or an id missing from the map, leaves every ASSGRP column of the row
            // null.
            if (assgrpId != 0) {
                dimMap = assgrpInfoMap.get(assgrpId);
            }
        }
        Object[] out = new Object[mappings.length];
        for (int i = 0; i < mappings.length; i++) {
            FieldMapping m = mappings[i];
            if (m.type == FieldType.ASSGRP) {
                // An ASSGRP selector with no dot has a null typeNumber and so always produces
                // null.
                if (dimMap != null && m.typeNumber != null) {
                    Map<String, Object> memberInfo = dimMap.get(m.typeNumber);
                    out[i] = memberInfo != null ? memberInfo.get(m.subField) : null;
                }
            } else {
                out[i] = m.rowPath != null ? row.get(m.rowPath) : null;
            }
        }
        return out;
    }

    /**
     * Fills only the NORMAL and ENTRY columns, leaving the ASSGRP slots null for fillAssgrpFields
     * to set later.
     */
    private Object[] extractRowWithoutAssgrp(Row row, FieldMapping[] mappings) {
        Object[] out = new Object[mappings.length];
        for (int i = 0; i < mappings.length; i++) {
            FieldMapping m = mappings[i];
            out[i] = m.type != FieldType.ASSGRP && m.rowPath != null ? row.get(m.rowPath) : null;
        }
        return out;
    }

    /**
     * Relies on rowAssgrpIds having the same size and order as dataList. Rows with a zero id or no
     * info entry keep null in their ASSGRP columns.
     */
    private void fillAssgrpFields(
            List<Object[]> dataList,
            List<Long> rowAssgrpIds,
            FieldMapping[] mappings,
            Map<Long, Map<String, Map<String, Object>>> assgrpInfoMap) {
        // Collects the ASSGRP column positions once, so the per-row loop touches only those
        // columns.
        List<Integer> assgrpIndices = new ArrayList<>();
        for (int i = 0; i < mappings.length; i++) {
            if (mappings[i].type == FieldType.ASSGRP) {
                assgrpIndices.add(i);
            }
        }
        if (assgrpIndices.isEmpty()) {
            return;
        }
        for (int rowIdx = 0; rowIdx < dataList.size(); rowIdx++) {
            long assgrpId = rowAssgrpIds.get(rowIdx);
            if (assgrpId != 0) {
                Map<String, Map<String, Object>> dimMap = assgrpInfoMap.get(assgrpId);
                if (dimMap != null) {
                    Object[] row = dataList.get(rowIdx);
                    for (int colIdx : assgrpIndices) {
                        FieldMapping m = mappings[colIdx];
                        Map<String, Object> memberInfo = dimMap.get(m.typeNumber);
                        row[colIdx] = memberInfo != null ? memberInfo.get(m.subField) : null;
                    }
                }
            }
        }
    }

    /**
     * Example: ["billno", "entries.debit", "entries.assgrp.dept.name"] gives
     * "id,billno,entries.debit,entries.id,entries.assgrp". The LinkedHashSet keeps first-seen
     * order, removes repeats, and always puts id first.
     */
    private String buildSelectFields(FieldMapping[] mappings) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        boolean needEntriesId = false;
        boolean needAssgrp = false;
        for (FieldMapping m : mappings) {
            if (m.type == FieldType.ASSGRP) {
                needAssgrp = true;
                // ASSGRP columns add no path of their own; they only need the entry id and the
                // assgrp id to resolve their values.
                needEntriesId = true;
            } else if (m.type == FieldType.ENTRY) {
                if (m.rowPath != null) {
                    fields.add(m.rowPath);
                }
                needEntriesId = true;
            } else if (m.rowPath != null) {
                fields.add(m.rowPath);
            }
        }
        if (needEntriesId) {
            fields.add(ENTRIES_PREFIX + "id");
        }
        if (needAssgrp) {
            fields.add(ENTRIES_PREFIX + "assgrp");
        }
        return String.join(",", fields);
    }

    /**
     * True as soon as any selector needs assgrp info, which is what selects the expansion path and
     * the info map.
     */
    private boolean hasAssgrpExpand(FieldMapping[] mappings) {
        for (FieldMapping m : mappings) {
            if (m.type == FieldType.ASSGRP) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts ASSGRP as well as ENTRY, since assgrp values exist per entry and must be fetched at
     * entry level.
     */
    private boolean hasEntryField(FieldMapping[] mappings) {
        for (FieldMapping m : mappings) {
            if (m.type == FieldType.ENTRY || m.type == FieldType.ASSGRP) {
                return true;
            }
        }
        return false;
    }
}
