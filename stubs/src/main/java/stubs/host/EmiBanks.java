/*
 * Stand-in for the payment host's EMI (instalment) catalogue: the banks that offer EMI, the card
 * BINs each takes, the smallest amount each converts and its tenures with their interest rates.
 * Read from the data file stubs/host/emi-banks.json; used by PaymentHostServer.
 */
package stubs.host;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

final class EmiBanks {

    static final String RESOURCE = "stubs/host/emi-banks.json";

    /** One bank, as the data file gives it. */
    static final class Bank {
        public long acquirerId;
        public String bankName;
        public double minBankAmount;
        public List<String> bins = new ArrayList<>();
        public List<Tenure> tenures = new ArrayList<>();

        Tenure tenure(long acquirerEmiMappingId) {
            for (Tenure tenure : tenures) {
                if (tenure.acquirerEmiMappingId == acquirerEmiMappingId) {
                    return tenure;
                }
            }
            return null;
        }

        boolean takesCard(String maskedPan) {
            String digits = maskedPan == null ? "" : maskedPan.replaceAll("[^0-9]", "");
            return digits.length() >= 6 && bins.contains(digits.substring(0, 6));
        }
    }

    /** One tenure of a bank: months and yearly interest rate in percent. */
    static final class Tenure {
        public long acquirerEmiMappingId;
        public int tenure;
        public double interestRate;

        /** The monthly instalment for an amount: P*r*(1+r)^n / ((1+r)^n - 1), r the monthly rate. */
        double monthlyInstalment(double amount) {
            double r = interestRate / 1200;
            double instalment = r == 0 ? amount / tenure
                    : amount * r * Math.pow(1 + r, tenure) / (Math.pow(1 + r, tenure) - 1);
            return Math.round(instalment * 100) / 100.0;
        }
    }

    private final List<Bank> banks;

    private EmiBanks(List<Bank> banks) {
        this.banks = banks;
    }

    /** Loads the data file from the class path. */
    static EmiBanks load() {
        ObjectMapper json = new ObjectMapper();
        TypeReference<List<Bank>> type = new TypeReference<List<Bank>>() { };
        try (InputStream in = EmiBanks.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            return new EmiBanks(json.readValue(in, type));
        } catch (IOException e) {
            throw new UncheckedIOException("EMI data file " + RESOURCE + " not readable", e);
        }
    }

    Bank bank(long acquirerId) {
        for (Bank bank : banks) {
            if (bank.acquirerId == acquirerId) {
                return bank;
            }
        }
        return null;
    }

    /** The banks whose smallest EMI amount is at most this amount. */
    List<Bank> eligibleFor(double amount) {
        List<Bank> eligible = new ArrayList<>();
        for (Bank bank : banks) {
            if (bank.minBankAmount <= amount) {
                eligible.add(bank);
            }
        }
        return eligible;
    }
}
