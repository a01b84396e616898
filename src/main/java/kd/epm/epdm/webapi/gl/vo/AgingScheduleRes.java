/*
 * Holds one row of an aging-schedule result as mutable fields. The row has codes and names, three
 * BigDecimal amounts, two lists of grouped amounts, a list of auxiliary-accounting items and one
 * extra string. Two static nested classes define the list elements, and each has its own
 * serialVersionUID. Getters and setters pass references through unchanged. Nothing here derives
 * the three amounts from the grouped lists or checks them against each other, so whoever fills the
 * row keeps them consistent.
 */
package kd.epm.epdm.webapi.gl.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class AgingScheduleRes implements Serializable {

    /**
     * The UID is fixed, so compatible edits such as an added field still deserialize older
     * streams. Changing it makes old serialized rows unreadable.
     */
    private static final long serialVersionUID = 1L;

    //账簿编码
    private String bookNumber;

    //账簿名称
    private String bookName;

    //科目编码
    private String accountNumber;

    //科目名称
    private String accountName;

    //币别编码
    private String currencyNumber;

    //币别名称
    private String currencyName;

    //余额合计
    private BigDecimal baltotal;

    //未到期合计
    private BigDecimal unduetotal;

    //逾期合计
    private BigDecimal overduetotal;

    //逾期账龄分组
    private List<DueageValue> overDueageList;

    //未到期账龄分组
    private List<DueageValue> unDueageList;

    //辅助核算分组
    private List<AssgrpValue> assgrpList;

    //辅助核算值
    private String assval;

    public String getBookNumber() {
        return bookNumber;
    }

    public void setBookNumber(String bookNumber) {
        this.bookNumber = bookNumber;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    /**
     * Each BigDecimal amount may be null. Compare amounts with compareTo, not equals, because
     * equals also compares scale: new BigDecimal("1.0") and new BigDecimal("1.00") are not equal.
     */
    public BigDecimal getBaltotal() {
        return baltotal;
    }

    public void setBaltotal(BigDecimal baltotal) {
        this.baltotal = baltotal;
    }

    public BigDecimal getUnduetotal() {
        return unduetotal;
    }

    public void setUnduetotal(BigDecimal unduetotal) {
        this.unduetotal = unduetotal;
    }

    public BigDecimal getOverduetotal() {
        return overduetotal;
    }

    public void setOverduetotal(BigDecimal overduetotal) {
        this.overduetotal = overduetotal;
    }

    /**
     * Returns the list as stored, in whatever order the setter received it. Any ordering of groups
     * must be done before the list is passed in.
     */
    public List<DueageValue> getOverDueageList() {
        return overDueageList;
    }

    public void setOverDueageList(List<DueageValue> overDueageList) {
        this.overDueageList = overDueageList;
    }

    public List<DueageValue> getUnDueageList() {
        return unDueageList;
    }

    public void setUnDueageList(List<DueageValue> unDueageList) {
        this.unDueageList = unDueageList;
    }

    public List<AssgrpValue> getAssgrpList() {
        return assgrpList;
    }

    public void setAssgrpList(List<AssgrpValue> assgrpList) {
        this.assgrpList = assgrpList;
    }

    /**
     * This plain string sits beside assgrpList, and nothing here ties the two together. Keep them
     * in step when setting either.
     */
    public String getAssval() {
        return assval;
    }

    public void setAssval(String assval) {
        this.assval = assval;
    }

    /**
     * The class is static nested, so an instance holds no hidden reference to an AgingScheduleRes
     * and can be built and serialized on its own. Each instance pairs one amount with one group
     * label.
     */
    public static class DueageValue implements Serializable {

        private static final long serialVersionUID = 1L;

        //金额
        private BigDecimal dueageValue;

        //分组名
        private String dueageGroup;

        /**
         * This is null when the setter was never called. Summing values with BigDecimal.add
         * without a null check throws NullPointerException.
         */
        public BigDecimal getDueageValue() {
            return dueageValue;
        }

        public void setDueageValue(BigDecimal dueageValue) {
            this.dueageValue = dueageValue;
        }

        public String getDueageGroup() {
            return dueageGroup;
        }

        public void setDueageGroup(String dueageGroup) {
            this.dueageGroup = dueageGroup;
        }
    }

    /**
     * Also static nested, this holds six independent strings describing one auxiliary-accounting
     * item. No link is enforced between the short number, long number, name and full name.
     */
    public static class AssgrpValue implements Serializable {

        private static final long serialVersionUID = 1L;

        //辅助核算类编码
        private String assgrpTypeNumber;
        //辅助核算类名称
        private String assgrpTypeName;
        //辅助核算项编码
        private String assgrpValueNumber;
        //辅助核算项名称
        private String assgrpValueName;
        //辅助核算项长编码
        private String assgrpValueLongNumber;
        //辅助核算项全名
        private String assgrpValueFullName;

        public String getAssgrpTypeNumber() {
            return assgrpTypeNumber;
        }

        public void setAssgrpTypeNumber(String assgrpTypeNumber) {
            this.assgrpTypeNumber = assgrpTypeNumber;
        }

        public String getAssgrpTypeName() {
            return assgrpTypeName;
        }

        public void setAssgrpTypeName(String assgrpTypeName) {
            this.assgrpTypeName = assgrpTypeName;
        }

        public String getAssgrpValueNumber() {
            return assgrpValueNumber;
        }

        public void setAssgrpValueNumber(String assgrpValueNumber) {
            this.assgrpValueNumber = assgrpValueNumber;
        }

        public String getAssgrpValueName() {
            return assgrpValueName;
        }

        public void setAssgrpValueName(String assgrpValueName) {
            this.assgrpValueName = assgrpValueName;
        }

        public String getAssgrpValueLongNumber() {
            return assgrpValueLongNumber;
        }

        public void setAssgrpValueLongNumber(String assgrpValueLongNumber) {
            this.assgrpValueLongNumber = assgrpValueLongNumber;
        }

        public String getAssgrpValueFullName() {
            return assgrpValueFullName;
        }

        public void setAssgrpValueFullName(String assgrpValueFullName) {
            this.assgrpValueFullName = assgrpValueFullName;
        }
    }
}
