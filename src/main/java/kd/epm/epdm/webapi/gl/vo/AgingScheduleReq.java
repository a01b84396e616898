/*
 * Holds the inputs of an aging-schedule request as twelve mutable fields, each with its own getter
 * and setter. The getters and setters pass values through unchanged. Nothing here validates,
 * defaults or derives any value, so every format, range or presence rule must be checked where the
 * fields are read.
 */
package kd.epm.epdm.webapi.gl.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class AgingScheduleReq implements Serializable {

    /**
     * A fixed serialVersionUID lets Java serialization keep reading older streams after compatible
     * changes such as an added field, which is then left at its default. Change it only to reject
     * old serialized forms.
     */
    private static final long serialVersionUID = 1L;

    //组织基础资料编码
    private String orgNumber;

    //账簿类型编码
    private String bookTypeNumber;

    //科目编码
    private String accountNumber;

    //币别编码
    private List<String> currencyNumbers;

    //辅助核算 Map<key:核算项编码,val:核算项值编码>
    private Map<String,List<String>> assgrp;

    //账龄统计日期
    private String bookedDate;

    //到期日
    private String expireDate;

    //未到期账龄区间间隔
    private List<Integer> unDueRange;

    //逾期账龄区间间隔
    private List<Integer> overDueRange;

    //计算规则
    private Integer caculateRule;

    //按金额展示
    private Boolean showByAmount;

    //展示辅助核算明细
    private Boolean showAssgrpDetail;

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getBookTypeNumber() {
        return bookTypeNumber;
    }

    public void setBookTypeNumber(String bookTypeNumber) {
        this.bookTypeNumber = bookTypeNumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that edits it also edits this
     * request. It is null if never set.
     */
    public List<String> getCurrencyNumbers() {
        return currencyNumbers;
    }

    public void setCurrencyNumbers(List<String> currencyNumbers) {
        this.currencyNumbers = currencyNumbers;
    }

    /**
     * Each key maps to a list of value codes, and the map and its lists are returned as stored. A
     * key whose list is empty or null is passed through untouched.
     */
    public Map<String, List<String>> getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(Map<String, List<String>> assgrp) {
        this.assgrp = assgrp;
    }

    /**
     * Dates are kept as raw strings with no parsing here, so a malformed value only fails where it
     * is parsed.
     */
    public String getBookedDate() {
        return bookedDate;
    }

    public void setBookedDate(String bookedDate) {
        this.bookedDate = bookedDate;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    /**
     * The interval widths keep the order they were given in. They are not sorted or checked for
     * zero, negative or null entries.
     */
    public List<Integer> getUnDueRange() {
        return unDueRange;
    }

    public void setUnDueRange(List<Integer> unDueRange) {
        this.unDueRange = unDueRange;
    }

    public List<Integer> getOverDueRange() {
        return overDueRange;
    }

    public void setOverDueRange(List<Integer> overDueRange) {
        this.overDueRange = overDueRange;
    }

    /**
     * This is a boxed Integer, so it is null until set, and unboxing it to int without a null
     * check throws NullPointerException.
     */
    public Integer getCaculateRule() {
        return caculateRule;
    }

    public void setCaculateRule(Integer caculateRule) {
        this.caculateRule = caculateRule;
    }

    public Boolean getShowByAmount() {
        return showByAmount;
    }

    public void setShowByAmount(Boolean showByAmount) {
        this.showByAmount = showByAmount;
    }

    public Boolean getShowAssgrpDetail() {
        return showAssgrpDetail;
    }

    public void setShowAssgrpDetail(Boolean showAssgrpDetail) {
        this.showAssgrpDetail = showAssgrpDetail;
    }
}
