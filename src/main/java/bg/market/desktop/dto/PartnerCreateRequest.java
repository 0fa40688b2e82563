/*
 * The request for creating a partner, holding identity, contact, bank, agent, registry and
 * VAT-check fields, the source of each field, and refused values. Its shorter constructors form a
 * chain in which each one appends a single null and calls the next longer one: 13 arguments go to
 * 23, then 33, 34, 35 and finally the canonical 36. Any component a caller omits therefore ends up
 * null.
 */
package bg.market.desktop.dto;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * The canonical constructor takes 36 components. vatValid is a boxed Boolean, so it can be null as
 * well as true or false.
 */
public record PartnerCreateRequest(
        PartnerType type,
        boolean supplier,
        boolean customer,
        String name,
        String eik,
        String vatNumber,
        String contactPerson,
        String phone,
        String email,
        String address,
        String city,
        String country,
        String notes,
        String mol,
        String phoneSecond,
        String registeredAddress,
        String bankAccount,
        String agentName,
        String agentPhone,
        String agentEmail,
        String foodAgencyNumber,
        String deliveryDays,
        String paymentTerms,
        String legalForm,
        String managerName,
        String registryStatus,
        Instant registryCheckedAt,
        Boolean vatValid,
        Instant vatCheckedAt,
        String website,
        String bankName,
        String bic,
        Map<String, String> fieldSources,
        Instant loadedUpdatedAt,
        String correspondenceAddress,
        List<Refused> refused) {
    /**
     * One value that was not accepted for a field, together with the source it came from.
     */
    public record Refused(String field, String value, String source) {
    }

    /**
     * Omits refused, passing null as the 36th component.
     */
    public PartnerCreateRequest(PartnerType type, boolean supplier, boolean customer, String name, String eik,
            String vatNumber, String contactPerson, String phone, String email, String address, String city,
            String country, String notes, String mol, String phoneSecond, String registeredAddress,
            String bankAccount, String agentName, String agentPhone, String agentEmail, String foodAgencyNumber,
            String deliveryDays, String paymentTerms, String legalForm, String managerName, String registryStatus,
            Instant registryCheckedAt, Boolean vatValid, Instant vatCheckedAt, String website, String bankName,
            String bic, Map<String, String> fieldSources, Instant loadedUpdatedAt, String correspondenceAddress) {
        this(type, supplier, customer, name, eik, vatNumber, contactPerson, phone, email, address, city, country,
                notes, mol, phoneSecond, registeredAddress, bankAccount, agentName, agentPhone, agentEmail,
                foodAgencyNumber, deliveryDays, paymentTerms, legalForm, managerName, registryStatus,
                registryCheckedAt, vatValid, vatCheckedAt, website, bankName, bic, fieldSources, loadedUpdatedAt,
                correspondenceAddress, null);
    }

    /**
     * Omits correspondenceAddress. It chains through the 35-argument constructor, so refused is
     * null too.
     */
    public PartnerCreateRequest(PartnerType type, boolean supplier, boolean customer, String name, String eik,
            String vatNumber, String contactPerson, String phone, String email, String address, String city,
            String country, String notes, String mol, String phoneSecond, String registeredAddress,
            String bankAccount, String agentName, String agentPhone, String agentEmail, String foodAgencyNumber,
            String deliveryDays, String paymentTerms, String legalForm, String managerName, String registryStatus,
            Instant registryCheckedAt, Boolean vatValid, Instant vatCheckedAt, String website, String bankName,
            String bic, Map<String, String> fieldSources, Instant loadedUpdatedAt) {
        this(type, supplier, customer, name, eik, vatNumber, contactPerson, phone, email, address, city, country,
                notes, mol, phoneSecond, registeredAddress, bankAccount, agentName, agentPhone, agentEmail,
                foodAgencyNumber, deliveryDays, paymentTerms, legalForm, managerName, registryStatus,
                registryCheckedAt, vatValid, vatCheckedAt, website, bankName, bic, fieldSources, loadedUpdatedAt, null);
    }

    /**
     * Omits loadedUpdatedAt. It appends one null and goes through the 34-argument constructor,
     * leaving correspondenceAddress and refused null as well.
     */
    public PartnerCreateRequest(PartnerType type, boolean supplier, boolean customer, String name, String eik,
            String vatNumber, String contactPerson, String phone, String email, String address, String city,
            String country, String notes, String mol, String phoneSecond, String registeredAddress,
            String bankAccount, String agentName, String agentPhone, String agentEmail, String foodAgencyNumber,
            String deliveryDays, String paymentTerms, String legalForm, String managerName, String registryStatus,
            Instant registryCheckedAt, Boolean vatValid, Instant vatCheckedAt, String website, String bankName,
            String bic, Map<String, String> fieldSources) {
        this(type, supplier, customer, name, eik, vatNumber, contactPerson, phone, email, address, city, country,
                notes, mol, phoneSecond, registeredAddress, bankAccount, agentName, agentPhone, agentEmail,
                foodAgencyNumber, deliveryDays, paymentTerms, legalForm, managerName, registryStatus,
                registryCheckedAt, vatValid, vatCheckedAt, website, bankName, bic, fieldSources, null);
    }

    /**
     * Basic contact form. The ten nulls fill mol through paymentTerms to reach the 23-argument
     * constructor, so every later component ends up null, including fieldSources and vatValid.
     */
    public PartnerCreateRequest(PartnerType type, boolean supplier, boolean customer, String name, String eik,
                                String vatNumber, String contactPerson, String phone, String email,
                                String address, String city, String country, String notes) {
        this(type, supplier, customer, name, eik, vatNumber, contactPerson, phone, email, address, city, country, notes,
                null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Adds the supplier detail fields. The ten nulls cover legalForm through fieldSources and
     * reach the 33-argument constructor, which then appends the remaining nulls.
     */
    public PartnerCreateRequest(PartnerType type, boolean supplier, boolean customer, String name, String eik,
                                String vatNumber, String contactPerson, String phone, String email,
                                String address, String city, String country, String notes, String mol,
                                String phoneSecond, String registeredAddress, String bankAccount, String agentName,
                                String agentPhone, String agentEmail, String foodAgencyNumber, String deliveryDays,
                                String paymentTerms) {
        this(type, supplier, customer, name, eik, vatNumber, contactPerson, phone, email, address, city, country,
                notes, mol, phoneSecond, registeredAddress, bankAccount, agentName, agentPhone, agentEmail,
                foodAgencyNumber, deliveryDays, paymentTerms, null, null, null, null, null, null, null, null, null, null);
    }
}
