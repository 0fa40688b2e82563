package bg.market.desktop.dto;

/** Вид контрагент: юридическо или физическо лице. */
public enum PartnerType { COMPANY, INDIVIDUAL }
