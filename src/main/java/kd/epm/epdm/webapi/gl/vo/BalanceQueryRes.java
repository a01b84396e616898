/*
 * Holds one row of a balance result as flat mutable fields. It carries account and currency codes
 * and names, and BigDecimal amounts for opening, period debit and credit, closing, year-to-date
 * debit and credit, and year opening. Each amount comes in for, local and qty variants. The row
 * also has a count, a measure-unit name and code, a Long id and a map of auxiliary-accounting
 * codes. Getters and setters pass values through unchanged. No amount here is computed from
 * another, so whoever fills the row sets every field it needs, and unset fields stay null.
 */
package kd.epm.epdm.webapi.gl.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

public class BalanceQueryRes implements Serializable {

    /**
     * The UID is fixed, so older serialized rows still deserialize after compatible edits such as
     * an added field.
     */
    private static final long serialVersionUID = 1L;

    //科目编码
    private String accountnumber;

    //科目名称
    private String accountname;

    //币别编码
    private String currencynumber;

    //币别名称
    private String currencyname;

    //期初原币
    private BigDecimal beginfor;

    //期初本位币
    private BigDecimal beginlocal;

    //期初数量
    private BigDecimal beginqty;

    //本期发生
    private BigDecimal debitfor;
    /**
     * This field, the one above and the next four form the period movement. They hold debit then
     * credit, each in for, local and qty order, matching the opening triplet.
     */
    private BigDecimal debitlocal;
    private BigDecimal debitqty;
    private BigDecimal creditfor;
    private BigDecimal creditlocal;
    private BigDecimal creditqty;

    //期末余额
    private BigDecimal endfor;
    /**
     * Together with the closing field above and the one below, this is the closing triplet. Like
     * every amount here, it is null until its setter runs.
     */
    private BigDecimal endlocal;
    private BigDecimal endqty;

    //本年累计发生
    private BigDecimal yeardebitfor;
    /**
     * The year-to-date fields repeat the period layout: debit first, then credit, each in for,
     * local and qty order.
     */
    private BigDecimal yeardebitlocal;
    private BigDecimal yeardebitqty;
    private BigDecimal yearcreditfor;
    private BigDecimal yearcreditlocal;
    private BigDecimal yearcreditqty;

    //年初余额
    private BigDecimal yearbeginfor;
    private BigDecimal yearbeginlocal;
    private BigDecimal yearbeginqty;
    /**
     * The count is a BigDecimal, not an integer type, and sits after the year-opening triplet
     * without belonging to it. It is null until set.
     */
    private BigDecimal count;

    //计量单位
    private String measureunitname;
    /**
     * The code and the name above it are set separately, and nothing here keeps them matched.
     */
    private String measureunitnumber;

    //辅助核算组合id
    private Long assgrpId;

    //辅助核算分组,key:核算项类别编码,val:编码
    private Map<String,String> assgrp;

    /**
     * All-lowercase accessor names such as getAccountnumber yield JavaBeans property names like
     * accountnumber. A bean-based mapper must use exactly that spelling, not accountNumber.
     */
    public String getAccountnumber() {
        return accountnumber;
    }

    public void setAccountnumber(String accountnumber) {
        this.accountnumber = accountnumber;
    }

    public String getAccountname() {
        return accountname;
    }

    public void setAccountname(String accountname) {
        this.accountname = accountname;
    }

    public String getCurrencynumber() {
        return currencynumber;
    }

    public void setCurrencynumber(String currencynumber) {
        this.currencynumber = currencynumber;
    }

    public String getCurrencyname() {
        return currencyname;
    }

    public void setCurrencyname(String currencyname) {
        this.currencyname = currencyname;
    }

    /**
     * Any amount may be null. Compare non-null amounts with compareTo, because equals treats 5.0
     * and 5.00 as different.
     */
    public BigDecimal getBeginfor() {
        return beginfor;
    }

    public void setBeginfor(BigDecimal beginfor) {
        this.beginfor = beginfor;
    }

    public BigDecimal getBeginlocal() {
        return beginlocal;
    }

    public void setBeginlocal(BigDecimal beginlocal) {
        this.beginlocal = beginlocal;
    }

    public BigDecimal getBeginqty() {
        return beginqty;
    }

    public void setBeginqty(BigDecimal beginqty) {
        this.beginqty = beginqty;
    }

    public BigDecimal getDebitfor() {
        return debitfor;
    }

    public void setDebitfor(BigDecimal debitfor) {
        this.debitfor = debitfor;
    }

    public BigDecimal getDebitlocal() {
        return debitlocal;
    }

    public void setDebitlocal(BigDecimal debitlocal) {
        this.debitlocal = debitlocal;
    }

    public BigDecimal getDebitqty() {
        return debitqty;
    }

    public void setDebitqty(BigDecimal debitqty) {
        this.debitqty = debitqty;
    }

    public BigDecimal getCreditfor() {
        return creditfor;
    }

    public void setCreditfor(BigDecimal creditfor) {
        this.creditfor = creditfor;
    }

    public BigDecimal getCreditlocal() {
        return creditlocal;
    }

    public void setCreditlocal(BigDecimal creditlocal) {
        this.creditlocal = creditlocal;
    }

    public BigDecimal getCreditqty() {
        return creditqty;
    }

    public void setCreditqty(BigDecimal creditqty) {
        this.creditqty = creditqty;
    }

    public BigDecimal getEndfor() {
        return endfor;
    }

    public void setEndfor(BigDecimal endfor) {
        this.endfor = endfor;
    }

    public BigDecimal getEndlocal() {
        return endlocal;
    }

    public void setEndlocal(BigDecimal endlocal) {
        this.endlocal = endlocal;
    }

    public BigDecimal getEndqty() {
        return endqty;
    }

    public void setEndqty(BigDecimal endqty) {
        this.endqty = endqty;
    }

    public BigDecimal getYeardebitfor() {
        return yeardebitfor;
    }

    public void setYeardebitfor(BigDecimal yeardebitfor) {
        this.yeardebitfor = yeardebitfor;
    }

    public BigDecimal getYeardebitlocal() {
        return yeardebitlocal;
    }

    public void setYeardebitlocal(BigDecimal yeardebitlocal) {
        this.yeardebitlocal = yeardebitlocal;
    }

    public BigDecimal getYeardebitqty() {
        return yeardebitqty;
    }

    public void setYeardebitqty(BigDecimal yeardebitqty) {
        this.yeardebitqty = yeardebitqty;
    }

    public BigDecimal getYearcreditfor() {
        return yearcreditfor;
    }

    public void setYearcreditfor(BigDecimal yearcreditfor) {
        this.yearcreditfor = yearcreditfor;
    }

    public BigDecimal getYearcreditlocal() {
        return yearcreditlocal;
    }

    public void setYearcreditlocal(BigDecimal yearcreditlocal) {
        this.yearcreditlocal = yearcreditlocal;
    }

    public BigDecimal getYearcreditqty() {
        return yearcreditqty;
    }

    public void setYearcreditqty(BigDecimal yearcreditqty) {
        this.yearcreditqty = yearcreditqty;
    }

    public BigDecimal getYearbeginfor() {
        return yearbeginfor;
    }

    public void setYearbeginfor(BigDecimal yearbeginfor) {
        this.yearbeginfor = yearbeginfor;
    }

    public BigDecimal getYearbeginlocal() {
        return yearbeginlocal;
    }

    public void setYearbeginlocal(BigDecimal yearbeginlocal) {
        this.yearbeginlocal = yearbeginlocal;
    }

    public BigDecimal getYearbeginqty() {
        return yearbeginqty;
    }

    public void setYearbeginqty(BigDecimal yearbeginqty) {
        this.yearbeginqty = yearbeginqty;
    }

    /**
     * Returns the count as set, with no rounding or scale change.
     */
    public BigDecimal getCount() {
        return count;
    }

    public void setCount(BigDecimal count) {
        this.count = count;
    }

    public String getMeasureunitname() {
        return measureunitname;
    }

    public void setMeasureunitname(String measureunitname) {
        this.measureunitname = measureunitname;
    }

    public String getMeasureunitnumber() {
        return measureunitnumber;
    }

    public void setMeasureunitnumber(String measureunitnumber) {
        this.measureunitnumber = measureunitnumber;
    }

    /**
     * This is a boxed Long, so it can be null, and unboxing it to long without a check throws
     * NullPointerException.
     */
    public Long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(Long assgrpId) {
        this.assgrpId = assgrpId;
    }

    /**
     * The map is returned as stored, not copied. Each key maps to a single code string, unlike
     * AgingScheduleReq, where each key maps to a list of codes.
     */
    public Map<String, String> getAssgrp() {
        return assgrp;
    }

    /**
     * The map reference is kept as given, so later changes the caller makes to it show up in this
     * row.
     */
    public void setAssgrp(Map<String, String> assgrp) {
        this.assgrp = assgrp;
    }
}
