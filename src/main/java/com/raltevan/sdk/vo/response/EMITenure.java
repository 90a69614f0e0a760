/*
 * Each tenure is also an EMI, so it carries the mapping id and can serve as the selection itself.
 * tenure is an int and the two amounts are doubles, so missing keys read as 0 rather than null.
 */
package com.raltevan.sdk.vo.response;

import com.raltevan.sdk.vo.request.EMI;

/** One tenure of a bank (its acquirerEmiMappingId): months, yearly interest rate, monthly instalment. */
public class EMITenure extends EMI {

    private int tenure;
    private double interestRate;
    private double emiAmount;

    public int getTenure() {
        return tenure;
    }

    public void setTenure(int tenure) {
        this.tenure = tenure;
    }

    public double getInterestRate() {
        return interestRate;
    }

    public void setInterestRate(double interestRate) {
        this.interestRate = interestRate;
    }

    public double getEmiAmount() {
        return emiAmount;
    }

    public void setEmiAmount(double emiAmount) {
        this.emiAmount = emiAmount;
    }
}
