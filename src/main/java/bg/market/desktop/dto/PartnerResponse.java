/*
 * Carries one partner, a company or an individual marked as supplier, customer or both, as an
 * immutable record of contact, registry, VAT-check, banking and agent data. The canonical
 * constructor takes all thirty-six components. Each shorter constructor pads the trailing
 * components with null and delegates along a chain: 14 → 25 → 34 → 36 arguments, and 35 → 36.
 * Every path therefore ends at the canonical constructor, and callers can supply just the leading
 * groups of fields.
 */
package bg.market.desktop.dto;

import java.time.Instant;
import java.util.UUID;

/**
 * Components are purely positional, and long runs of them are adjacent Strings, so swapping two
 * arguments still compiles. Keep every call in this exact order. vatValid is a boxed Boolean, so
 * it can stay null rather than false when no VAT check is supplied, which is what every shorter
 * constructor does.
 */
public record PartnerResponse(
        UUID id, PartnerType type, boolean supplier, boolean customer, String name,
        String eik, String vatNumber, String contactPerson, String phone, String email,
        String address, String city, String country, boolean active,
        String mol, String phoneSecond, String registeredAddress,
        String bankAccount, String agentName, String agentPhone, String agentEmail,
        String foodAgencyNumber, String deliveryDays, String paymentTerms, String notes,
        String legalForm, String managerName,
        String registryStatus, Instant registryCheckedAt,
        Boolean vatValid, Instant vatCheckedAt,
        String website, String bankName, String bic, Instant updatedAt,
        String correspondenceAddress) {

    /** Без адрес за кореспонденция. */
    public PartnerResponse(UUID id, PartnerType type, boolean supplier, boolean customer, String name,
                           String eik, String vatNumber, String contactPerson, String phone, String email,
                           String address, String city, String country, boolean active, String mol,
                           String phoneSecond, String registeredAddress, String bankAccount, String agentName,
                           String agentPhone, String agentEmail, String foodAgencyNumber, String deliveryDays,
                           String paymentTerms, String notes, String legalForm, String managerName,
                           String registryStatus, Instant registryCheckedAt, Boolean vatValid,
                           Instant vatCheckedAt, String website, String bankName, String bic,
                           Instant updatedAt) {
        // Appends null for correspondenceAddress, the only component this overload lacks.
        this(id, type, supplier, customer, name, eik, vatNumber, contactPerson, phone, email, address,
                city, country, active, mol, phoneSecond, registeredAddress, bankAccount, agentName,
                agentPhone, agentEmail, foodAgencyNumber, deliveryDays, paymentTerms, notes, legalForm,
                managerName, registryStatus, registryCheckedAt, vatValid, vatCheckedAt, website,
                bankName, bic, updatedAt, null);
    }

    /** Само основните полета; разширените остават null. */
    public PartnerResponse(UUID id, PartnerType type, boolean supplier, boolean customer, String name,
                           String eik, String vatNumber, String contactPerson, String phone, String email,
                           String address, String city, String country, boolean active) {
        // Pads the eleven operational fields, mol through notes, with null and forwards to the
        // 25-argument overload, which pads further. A 14-argument call reaches the canonical
        // constructor with 22 nulls: 11 here, 9 for legalForm through bic, and 2 for updatedAt and
        // correspondenceAddress.
        this(id, type, supplier, customer, name, eik, vatNumber, contactPerson, phone, email, address,
                city, country, active, null, null, null, null, null, null, null, null, null, null, null);
    }

    public PartnerResponse(UUID id, PartnerType type, boolean supplier, boolean customer, String name,
                           String eik, String vatNumber, String contactPerson, String phone, String email,
                           String address, String city, String country, boolean active, String mol,
                           String phoneSecond, String registeredAddress, String bankAccount, String agentName,
                           String agentPhone, String agentEmail, String foodAgencyNumber, String deliveryDays,
                           String paymentTerms, String notes) {
        // Adds nine nulls, legalForm through bic, to reach the 34-argument overload. That overload
        // supplies the last two nulls.
        this(id, type, supplier, customer, name, eik, vatNumber, contactPerson, phone, email, address,
                city, country, active, mol, phoneSecond, registeredAddress, bankAccount, agentName,
                agentPhone, agentEmail, foodAgencyNumber, deliveryDays, paymentTerms, notes, null, null,
                null, null, null, null, null, null, null);
    }

    /** Без момент на обновяване и адрес за кореспонденция. */
    public PartnerResponse(UUID id, PartnerType type, boolean supplier, boolean customer, String name,
                           String eik, String vatNumber, String contactPerson, String phone, String email,
                           String address, String city, String country, boolean active, String mol,
                           String phoneSecond, String registeredAddress, String bankAccount, String agentName,
                           String agentPhone, String agentEmail, String foodAgencyNumber, String deliveryDays,
                           String paymentTerms, String notes, String legalForm, String managerName,
                           String registryStatus, Instant registryCheckedAt, Boolean vatValid,
                           Instant vatCheckedAt, String website, String bankName, String bic) {
        // Supplies null for updatedAt and correspondenceAddress. Only the canonical or the
        // 35-argument constructor can set updatedAt.
        this(id, type, supplier, customer, name, eik, vatNumber, contactPerson, phone, email, address,
                city, country, active, mol, phoneSecond, registeredAddress, bankAccount, agentName,
                agentPhone, agentEmail, foodAgencyNumber, deliveryDays, paymentTerms, notes, legalForm,
                managerName, registryStatus, registryCheckedAt, vatValid, vatCheckedAt, website,
                bankName, bic, null, null);
    }
}
