/*
 * A read-only pricing option with an ID, price and name, plus rental and download periods. Each
 * period is stored as an amount and a separate unit code. Every field is boxed and can be null.
 */
package tv.accedo.tve.viaccessorca.model;

public class PricingOption {

    private Long id;
    private Double price;
    /**
     * Meant to be read together with rentalPeriodUnit. The unit codes are not defined in this
     * class.
     */
    private Integer rentalPeriod;
    private Integer rentalPeriodUnit;
    /**
     * Paired with downloadPeriodUnit in the same way as the rental period and its unit.
     */
    private Integer downloadPeriod;
    private Integer downloadPeriodUnit;
    private String name;

    public Long getId() {
        return id;
    }

    public Double getPrice() {
        return price;
    }

    public String getName() {
        return name;
    }

    public Integer getRentalPeriodUnit() {
        return rentalPeriodUnit;
    }

    public Integer getRentalPeriod() {
        return rentalPeriod;
    }

    public Integer getDownloadPeriodUnit() {
        return downloadPeriodUnit;
    }

    public Integer getDownloadPeriod() {
        return downloadPeriod;
    }
}
