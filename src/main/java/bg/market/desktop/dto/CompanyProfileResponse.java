/*
 * Holds the company's own profile as flat strings: identifiers, address, contacts, bank account,
 * manager and food agency number.
 */
package bg.market.desktop.dto;

public record CompanyProfileResponse(String name, String eik, String vatNumber,
                                     String address, String city, String country,
                                     String phone, String email, String iban,
                                     String managerName, String foodAgencyNumber) {
}
