/*
 * Holds the filters of a balance query, each with a plain getter and setter. They are a book code,
 * a start and end period, lists of currency, account and measure-unit codes, two Boolean switches
 * and a list of auxiliary-accounting filter items. Every collection is stored and returned by
 * reference, not copied. Nothing here checks that the start period comes before the end period, or
 * that any list is non-null or non-empty.
 */
package kd.epm.epdm.webapi.gl.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class BalanceQueryReq implements Serializable {

    /**
     * The fixed UID keeps older serialized requests readable after compatible changes such as an
     * added field.
     */
    private static final long serialVersionUID = 1L;

    //账簿编码
    private String accountBookNumber;

    //起始期间
    private String startPeriodNumber;

    //结束期间
    private String endPeriodNumber;

    //币别
    private List<String> currencyNumberList;

    //是否扣减损益
    private Boolean isSubstractPL;

    //科目编码
    private List<String> accountNumberList;

    //是否查询本位币
    private Boolean queryLocalCurrency;

    //计量单位
    private List<String> measureUnitNumberList;

    //辅助核算
    private List<AssgrpParam> assgrpParamList;

    public String getAccountBookNumber() {
        return accountBookNumber;
    }

    public void setAccountBookNumber(String accountBookNumber) {
        this.accountBookNumber = accountBookNumber;
    }

    public String getStartPeriodNumber() {
        return startPeriodNumber;
    }

    public void setStartPeriodNumber(String startPeriodNumber) {
        this.startPeriodNumber = startPeriodNumber;
    }

    public String getEndPeriodNumber() {
        return endPeriodNumber;
    }

    public void setEndPeriodNumber(String endPeriodNumber) {
        this.endPeriodNumber = endPeriodNumber;
    }

    public List<String> getCurrencyNumberList() {
        return currencyNumberList;
    }

    public void setCurrencyNumberList(List<String> currencyNumberList) {
        this.currencyNumberList = currencyNumberList;
    }

    /**
     * The field is named isSubstractPL, but its accessors are getSubstractPL and setSubstractPL.
     * JavaBeans introspection therefore sees a property called substractPL, while anything that
     * reads fields directly sees isSubstractPL. Any JSON or map key must match the one the mapper
     * in use expects.
     */
    public Boolean getSubstractPL() {
        return isSubstractPL;
    }

    public void setSubstractPL(Boolean substractPL) {
        isSubstractPL = substractPL;
    }

    public List<String> getAccountNumberList() {
        return accountNumberList;
    }

    public void setAccountNumberList(List<String> accountNumberList) {
        this.accountNumberList = accountNumberList;
    }

    /**
     * Like the other switch, this Boolean can be null as well as true or false. Unboxing it
     * without a check throws NullPointerException.
     */
    public Boolean getQueryLocalCurrency() {
        return queryLocalCurrency;
    }

    public void setQueryLocalCurrency(Boolean queryLocalCurrency) {
        this.queryLocalCurrency = queryLocalCurrency;
    }

    public List<String> getMeasureUnitNumberList() {
        return measureUnitNumberList;
    }

    public void setMeasureUnitNumberList(List<String> measureUnitNumberList) {
        this.measureUnitNumberList = measureUnitNumberList;
    }

    public List<AssgrpParam> getAssgrpParamList() {
        return assgrpParamList;
    }

    public void setAssgrpParamList(List<AssgrpParam> assgrpParamList) {
        this.assgrpParamList = assgrpParamList;
    }

    /**
     * This static nested filter item holds one type code, a Set of value codes and a separate
     * free-text value. Duplicate codes collapse under the Set contract, so adding "A" twice leaves
     * one entry.
     */
    public static class AssgrpParam implements Serializable {

        private static final long serialVersionUID = 1L;

        //辅助核算类型编码
        private String assgrpTypeNumber;
        //辅助核算值编码
        private Set<String> assgrpValueNumberSet;
        //手工录入值
        private String manualValue;

        public String getAssgrpTypeNumber() {
            return assgrpTypeNumber;
        }

        public void setAssgrpTypeNumber(String assgrpTypeNumber) {
            this.assgrpTypeNumber = assgrpTypeNumber;
        }

        /**
         * Returns the set as stored. Its iteration order depends on the Set implementation the
         * caller passed in, for example insertion order for a LinkedHashSet.
         */
        public Set<String> getAssgrpValueNumberSet() {
            return assgrpValueNumberSet;
        }

        public void setAssgrpValueNumberSet(Set<String> assgrpValueNumberSet) {
            this.assgrpValueNumberSet = assgrpValueNumberSet;
        }

        /**
         * The manual value and the value-code set are independent, and nothing here relates or
         * combines them.
         */
        public String getManualValue() {
            return manualValue;
        }

        public void setManualValue(String manualValue) {
            this.manualValue = manualValue;
        }
    }


}
