/*
 * Data carriers for reading supplier documents with AI and acting on the result. A ScanResponse
 * wraps one InvoiceDraft, whose DraftLines hold what was read next to the article it was matched
 * to. The request records carry operator decisions back: save, approve, reject and approve again.
 * Every type is an immutable record; DraftLine changes only through its with-methods, each of
 * which returns a new line, and ApproveRequest changes through confirmed(). The shorter
 * constructors all chain to the canonical one and fill the trailing components with null, false,
 * zero or an empty list, so a caller can leave the newer fields out.
 */
package bg.market.desktop.dto;

import bg.market.desktop.TillContext;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * Holds only nested types; the private constructor below keeps it from being instantiated.
 */
public final class AiDtos {

    private AiDtos() {
    }

    /**
     * How firmly a read value was tied to a known record. withArticle always stamps EXACT on the
     * line it returns, whatever the level was before.
     */
    public enum MatchLevel { EXACT, LIKELY, SUGGESTED, NONE }
    /**
     * Lifecycle of one reading. ScanResponse.workable() accepts only RECOGNIZED, so the other
     * three states are closed to further work.
     */
    public enum ScanStatus { RECOGNIZED, APPROVED, REJECTED, FAILED }

    /**
     * Current AI settings and monthly usage. scansThisMonth is a long, while monthlyScanLimit and
     * pageCheckLimit are ints.
     */
    public record AiStatus(String mode, boolean configured, String model, long scansThisMonth, int monthlyScanLimit,
            String message, int pageCheckLimit) {

        /**
         * Older six-field form; pageCheckLimit is set to 0.
         */
        public AiStatus(String mode, boolean configured, String model, long scansThisMonth, int monthlyScanLimit,
                String message) {
            this(mode, configured, model, scansThisMonth, monthlyScanLimit, message, 0);
        }
    }

    /** Price per million tokens for one model. */
    public record ModelPrice(String model, double inputPerMillion, double outputPerMillion, double cacheReadPerMillion) {
    }

    /** One AI reading. */
    public record UsageLine(UUID scanId, Instant scannedAt, String scannedBy, String status, String label, String model,
                            int readings, int inputTokens, int outputTokens, int cacheReadTokens, BigDecimal costUsd) {
    }

    /** AI usage for one month. */
    public record UsageReport(String month, List<String> months, long readings, long deleted, long inputTokens,
                              long outputTokens, long cacheReadTokens, BigDecimal costUsd, List<ModelPrice> prices,
                              List<UsageLine> lines) {
    }

    /**
     * One alternative offered for a read line or supplier, used in DraftLine.candidates and
     * InvoiceDraft.supplierCandidates. It carries the record's id, two display strings and a
     * numeric match score.
     */
    public record Candidate(UUID id, String name, String detail, double score) {
    }

    /** Where on the page a line was read. */
    public record Place(double left, double top, double right, double bottom) {
    }

    /**
     * One line as read from the document, side by side with its match. It holds the name, barcode,
     * quantity, unit, prices and VAT as printed, then the articleId, articleName, match level, the
     * article's registered purchase price and VAT rate, the alternatives and the warnings. The
     * price excluding VAT and the printed total including VAT are kept separately, and withArticle
     * relies on both when it reconciles VAT rates. Page and lineNo are the newest components and
     * the ones the shorter constructors drop first.
     */
    public record DraftLine(
            int index,
            String name,
            String barcode,
            BigDecimal quantity,
            String unit,
            BigDecimal unitPriceExclVat,
            BigDecimal vatPercent,
            BigDecimal lineTotalInclVat,
            UUID articleId,
            String articleName,
            MatchLevel match,
            BigDecimal registeredPurchasePrice,
            BigDecimal articleVatPercent,
            List<Candidate> candidates,
            List<String> warnings, String batchNumber,
            java.time.LocalDate expiryDate,
            Place place,
            Integer page,
            String lineNo
    ) {
        /**
         * Leaves page and lineNo null.
         */
        public DraftLine(int index, String name, String barcode, BigDecimal quantity, String unit,
                         BigDecimal unitPriceExclVat, BigDecimal vatPercent, BigDecimal lineTotalInclVat,
                         UUID articleId, String articleName, MatchLevel match, BigDecimal registeredPurchasePrice,
                         BigDecimal articleVatPercent, List<Candidate> candidates, List<String> warnings,
                         String batchNumber, java.time.LocalDate expiryDate, Place place) {
            this(index, name, barcode, quantity, unit, unitPriceExclVat, vatPercent, lineTotalInclVat, articleId,
                    articleName, match, registeredPurchasePrice, articleVatPercent, candidates, warnings, batchNumber,
                    expiryDate, place, null, null);
        }

        /**
         * Also leaves place null, through the constructor above.
         */
        public DraftLine(int index, String name, String barcode, BigDecimal quantity, String unit,
                         BigDecimal unitPriceExclVat, BigDecimal vatPercent, BigDecimal lineTotalInclVat,
                         UUID articleId, String articleName, MatchLevel match, BigDecimal registeredPurchasePrice,
                         BigDecimal articleVatPercent, List<Candidate> candidates, List<String> warnings,
                         String batchNumber, java.time.LocalDate expiryDate) {
            this(index, name, barcode, quantity, unit, unitPriceExclVat, vatPercent, lineTotalInclVat, articleId,
                    articleName, match, registeredPurchasePrice, articleVatPercent, candidates, warnings, batchNumber,
                    expiryDate, null);
        }

        /**
         * Leaves batchNumber, expiryDate and place null, then leaves page and lineNo null through
         * the chain.
         */
        public DraftLine(int index, String name, String barcode, BigDecimal quantity, String unit,
                         BigDecimal unitPriceExclVat, BigDecimal vatPercent, BigDecimal lineTotalInclVat,
                         UUID articleId, String articleName, MatchLevel match, BigDecimal registeredPurchasePrice,
                         BigDecimal articleVatPercent, List<Candidate> candidates, List<String> warnings) {
            this(index, name, barcode, quantity, unit, unitPriceExclVat, vatPercent, lineTotalInclVat, articleId,
                    articleName, match, registeredPurchasePrice, articleVatPercent, candidates, warnings, null, null,
                    null);
        }

        /**
         * Copy with only the displayed article name replaced; articleId and match stay as they
         * were.
         */
        public DraftLine withArticleName(String newArticleName) {
            return new DraftLine(index, name, barcode, quantity, unit, unitPriceExclVat, vatPercent, lineTotalInclVat,
                    articleId, newArticleName, match, registeredPurchasePrice, articleVatPercent, candidates, warnings,
                    batchNumber, expiryDate, place, page, lineNo);
        }

        /**
         * Binds the line to a chosen article. The copy carries the new id, name, registered price
         * and VAT rate, sets match to EXACT and empties the warnings, while candidates, storage
         * data, place, page and lineNo carry over.
         */
        public DraftLine withArticle(UUID id, String articleName, BigDecimal registeredPrice, BigDecimal articleVat) {
            // When the article's VAT rate differs from the line's and the line's price, rate and
            // quantity add up to its printed total, keep that total and re-derive the price
            // excluding VAT with the article's rate.
            BigDecimal price = unitPriceExclVat;
            // By default the line keeps the price and rate it was read with.
            BigDecimal rate = vatPercent;
            // When the line has no rate of its own, the rate of the article matched before stands
            // in for the consistency check.
            BigDecimal usedRate = vatPercent != null ? vatPercent : articleVatPercent;
            // Every value in the check must be present and quantity must be positive, because the
            // total is later divided by it. If any value is missing or the two rates are equal,
            // price and rate stay unchanged.
            if (articleVat != null && usedRate != null && articleVat.compareTo(usedRate) != 0
                    && price != null && quantity != null && quantity.signum() > 0 && lineTotalInclVat != null) {
                // Recomputes the total from the line's own values, rounded to cents: price 10.00,
                // rate 20 and quantity 3 give 10.00 × 1.20 × 3 = 36.00.
                BigDecimal expected = price.multiply(BigDecimal.ONE.add(usedRate.movePointLeft(2)))
                        .multiply(quantity).setScale(2, java.math.RoundingMode.HALF_UP);
                // A gap of up to 0.05 from the printed total still counts as consistent, so cent
                // rounding on the document does not block the re-derivation. Against a computed
                // 36.00, a printed 36.03 passes and a printed 36.10 does not.
                if (expected.subtract(lineTotalInclVat).abs().compareTo(new BigDecimal("0.05")) <= 0) {
                    // Unit price including VAT, kept to six places: 36.00 / 3 = 12.000000.
                    BigDecimal unitInclVat = lineTotalInclVat.divide(quantity, 6, java.math.RoundingMode.HALF_UP);
                    // Strips the article's rate instead of the read one and keeps four places:
                    // with an article rate of 9, 12.000000 / 1.09 = 11.0092.
                    price = unitInclVat.divide(BigDecimal.ONE.add(articleVat.movePointLeft(2)), 4,
                            java.math.RoundingMode.HALF_UP);
                    // The line's rate now equals the article's, so a later withArticle with the
                    // same article skips the re-derivation.
                    rate = articleVat;
                }
            }
            // lineTotalInclVat is passed through unchanged, so the printed total survives the
            // rebinding even when price and rate were re-derived.
            return new DraftLine(index, name, barcode, quantity, unit, price, rate, lineTotalInclVat, id,
                    articleName, MatchLevel.EXACT, registeredPrice, articleVat, candidates, List.of(), batchNumber,
                    expiryDate, place, page, lineNo);
        }

        /**
         * Replaces quantity and unit price together. A null argument is stored as null, because
         * nothing falls back to the old value. Match, warnings and the article binding carry over.
         */
        public DraftLine withValues(BigDecimal quantity, BigDecimal unitPriceExclVat) {
            // The document's line total is no longer trustworthy once a value was changed.
            return new DraftLine(index, name, barcode, quantity, unit, unitPriceExclVat, vatPercent, null, articleId,
                    articleName, match, registeredPurchasePrice, articleVatPercent, candidates, warnings, batchNumber,
                    expiryDate, place, page, lineNo);
        }

        /**
         * Copy with batch number and expiry date replaced. Passing null clears either one, and
         * every other component carries over.
         */
        public DraftLine withStorage(String batchNumber, java.time.LocalDate expiryDate) {
            return new DraftLine(index, name, barcode, quantity, unit, unitPriceExclVat, vatPercent, lineTotalInclVat,
                    articleId, articleName, match, registeredPurchasePrice, articleVatPercent, candidates, warnings,
                    batchNumber, expiryDate, place, page, lineNo);
        }
    }

    /**
     * The whole reading of one document. It holds the supplier as printed (name, EIK, VAT number)
     * next to the supplier it was matched to, the header dates and currency, the lines, and the
     * document's own totals beside linesTotalInclVat. Free text covers confidence, notes and
     * warnings. The later components cover a pending invoice, the document type, header details of
     * the supplier, page numbering with a carried-over amount, and a pest control protocol.
     */
    public record InvoiceDraft(
            String supplierName,
            String supplierEik,
            String supplierVatNumber,
            UUID supplierId,
            String matchedSupplierName,
            MatchLevel supplierMatch,
            List<Candidate> supplierCandidates,
            String invoiceNumber,
            LocalDate invoiceDate,
            LocalDate deliveryDate,
            String currency,
            List<DraftLine> lines,
            BigDecimal totalExclVat,
            BigDecimal totalVat,
            BigDecimal totalInclVat,
            BigDecimal linesTotalInclVat,
            String confidence,
            String notes,
            List<String> warnings,
            UUID pendingInvoiceId,
            String pendingInvoiceHint,
            String documentType,
            SupplierDetails supplierDetails,
            Integer pageNumber,
            Integer pageCount,
            BigDecimal carriedOver,
            Boolean documentEnds,
            PestControlProtocol pestControl
    ) {
        /**
         * Leaves pestControl null.
         */
        public InvoiceDraft(String supplierName, String supplierEik, String supplierVatNumber, UUID supplierId,
                            String matchedSupplierName, MatchLevel supplierMatch, List<Candidate> supplierCandidates,
                            String invoiceNumber, LocalDate invoiceDate, LocalDate deliveryDate, String currency,
                            List<DraftLine> lines, BigDecimal totalExclVat, BigDecimal totalVat, BigDecimal totalInclVat,
                            BigDecimal linesTotalInclVat, String confidence, String notes, List<String> warnings,
                            UUID pendingInvoiceId, String pendingInvoiceHint, String documentType,
                            SupplierDetails supplierDetails, Integer pageNumber, Integer pageCount,
                            BigDecimal carriedOver, Boolean documentEnds) {
            this(supplierName, supplierEik, supplierVatNumber, supplierId, matchedSupplierName, supplierMatch,
                    supplierCandidates, invoiceNumber, invoiceDate, deliveryDate, currency, lines, totalExclVat,
                    totalVat, totalInclVat, linesTotalInclVat, confidence, notes, warnings, pendingInvoiceId,
                    pendingInvoiceHint, documentType, supplierDetails, pageNumber, pageCount, carriedOver,
                    documentEnds, null);
        }

        /**
         * Leaves supplierDetails, the four page fields and pestControl null.
         */
        public InvoiceDraft(String supplierName, String supplierEik, String supplierVatNumber, UUID supplierId,
                            String matchedSupplierName, MatchLevel supplierMatch, List<Candidate> supplierCandidates,
                            String invoiceNumber, LocalDate invoiceDate, LocalDate deliveryDate, String currency,
                            List<DraftLine> lines, BigDecimal totalExclVat, BigDecimal totalVat, BigDecimal totalInclVat,
                            BigDecimal linesTotalInclVat, String confidence, String notes, List<String> warnings,
                            UUID pendingInvoiceId, String pendingInvoiceHint, String documentType) {
            this(supplierName, supplierEik, supplierVatNumber, supplierId, matchedSupplierName, supplierMatch,
                    supplierCandidates, invoiceNumber, invoiceDate, deliveryDate, currency, lines, totalExclVat,
                    totalVat, totalInclVat, linesTotalInclVat, confidence, notes, warnings, pendingInvoiceId,
                    pendingInvoiceHint, documentType, null, null, null, null, null, null);
        }

        /**
         * Also leaves documentType null.
         */
        public InvoiceDraft(String supplierName, String supplierEik, String supplierVatNumber, UUID supplierId,
                            String matchedSupplierName, MatchLevel supplierMatch, List<Candidate> supplierCandidates,
                            String invoiceNumber, LocalDate invoiceDate, LocalDate deliveryDate, String currency,
                            List<DraftLine> lines, BigDecimal totalExclVat, BigDecimal totalVat, BigDecimal totalInclVat,
                            BigDecimal linesTotalInclVat, String confidence, String notes, List<String> warnings,
                            UUID pendingInvoiceId, String pendingInvoiceHint) {
            this(supplierName, supplierEik, supplierVatNumber, supplierId, matchedSupplierName, supplierMatch,
                    supplierCandidates, invoiceNumber, invoiceDate, deliveryDate, currency, lines, totalExclVat,
                    totalVat, totalInclVat, linesTotalInclVat, confidence, notes, warnings, pendingInvoiceId,
                    pendingInvoiceHint, null, null, null, null, null, null, null);
        }

        /**
         * Leaves pendingInvoiceId, pendingInvoiceHint and every later component null, nine in all.
         */
        public InvoiceDraft(String supplierName, String supplierEik, String supplierVatNumber, UUID supplierId,
                            String matchedSupplierName, MatchLevel supplierMatch, List<Candidate> supplierCandidates,
                            String invoiceNumber, LocalDate invoiceDate, LocalDate deliveryDate, String currency,
                            List<DraftLine> lines, BigDecimal totalExclVat, BigDecimal totalVat, BigDecimal totalInclVat,
                            BigDecimal linesTotalInclVat, String confidence, String notes, List<String> warnings) {
            this(supplierName, supplierEik, supplierVatNumber, supplierId, matchedSupplierName, supplierMatch,
                    supplierCandidates, invoiceNumber, invoiceDate, deliveryDate, currency, lines, totalExclVat,
                    totalVat, totalInclVat, linesTotalInclVat, confidence, notes, warnings, null, null, null, null,
                    null, null, null, null, null);
        }
    }

    // Supplier details read off a document header
    public record SupplierDetails(String address, String city, String mol, String iban, String phone, String email,
                                  String registeredAddress, String foodAgencyNumber,
                                  String phoneSecond, String contactPerson,
                                  String bankName, String bic,
                                  String website) {
        /**
         * Older six-field form; the seven later fields are null.
         */
        public SupplierDetails(String address, String city, String mol, String iban, String phone, String email) {
            this(address, city, mol, iban, phone, email, null, null, null, null, null, null, null);
        }

        /**
         * True when each of the thirteen fields is null or blank, so whitespace counts as empty.
         * Details holding only an email of three spaces are empty, while one real phone number
         * makes them not empty.
         */
        public boolean isEmpty() {
            return java.util.stream.Stream.of(address, city, mol, iban, phone, email, registeredAddress,
                    foodAgencyNumber, phoneSecond, contactPerson, bankName, bic, website)
                    .allMatch(v -> v == null || v.isBlank());
        }
    }

    /** What a pest control protocol records. */
    public record PestControlProtocol(
            String kind,
            LocalDate date,
            String contractorName,
            String contractorEik,
            String treatmentType,
            String protocolNumber,
            String treatedAreas,
            String preparations,
            LocalDate nextVisitDate,
            String notes
    ) {}

    /** A document that was filed into a journal instead of approved as stock. */
    public record JournalFiling(String kind, UUID journalId, UUID entryId, String sentence, boolean duplicate) {
        /**
         * Marks the filing as not a duplicate.
         */
        public JournalFiling(String kind, UUID journalId, UUID entryId, String sentence) {
            this(kind, journalId, entryId, sentence, false);
        }
    }

    /** One AI reading. */
    public record ScanResponse(
            UUID id,
            Instant scannedAt,
            String scannedBy,
            String source,
            ScanStatus status,
            String provider,
            String model,
            Integer inputTokens,
            Integer outputTokens,
            Integer cacheReadTokens,
            InvoiceDraft draft,
            String error,
            UUID purchaseInvoiceId,
            String approvedBy,
            Instant approvedAt,
            String note,
            boolean edited,
            String editedBy,
            Instant editedAt,
            String documentFile,
            StartedDocument alreadyStarted,
            UUID batchId,
            Integer batchIndex,
            String originalName,
            UUID continuationOf,
            Integer pageNo,
            List<PageRef> pages,
            PageSuggestion pageSuggestion,
            UnfinishedApproval unfinishedApproval,
            JournalFiling filed
    ) {
        /**
         * Leaves filed null, so filedInJournal() is false.
         */
        public ScanResponse(UUID id, Instant scannedAt, String scannedBy, String source, ScanStatus status,
                            String provider, String model, Integer inputTokens, Integer outputTokens,
                            Integer cacheReadTokens, InvoiceDraft draft, String error, UUID purchaseInvoiceId,
                            String approvedBy, Instant approvedAt, String note, boolean edited, String editedBy,
                            Instant editedAt, String documentFile, StartedDocument alreadyStarted, UUID batchId,
                            Integer batchIndex, String originalName, UUID continuationOf, Integer pageNo,
                            List<PageRef> pages, PageSuggestion pageSuggestion,
                            UnfinishedApproval unfinishedApproval) {
            this(id, scannedAt, scannedBy, source, status, provider, model, inputTokens, outputTokens,
                    cacheReadTokens, draft, error, purchaseInvoiceId, approvedBy, approvedAt, note, edited, editedBy,
                    editedAt, documentFile, alreadyStarted, batchId, batchIndex, originalName, continuationOf, pageNo,
                    pages, pageSuggestion, unfinishedApproval, null);
        }

        /**
         * Also leaves unfinishedApproval null, so workable() then depends on status alone.
         */
        public ScanResponse(UUID id, Instant scannedAt, String scannedBy, String source, ScanStatus status,
                            String provider, String model, Integer inputTokens, Integer outputTokens,
                            Integer cacheReadTokens, InvoiceDraft draft, String error, UUID purchaseInvoiceId,
                            String approvedBy, Instant approvedAt, String note, boolean edited, String editedBy,
                            Instant editedAt, String documentFile, StartedDocument alreadyStarted, UUID batchId,
                            Integer batchIndex, String originalName, UUID continuationOf, Integer pageNo,
                            List<PageRef> pages, PageSuggestion pageSuggestion) {
            this(id, scannedAt, scannedBy, source, status, provider, model, inputTokens, outputTokens,
                    cacheReadTokens, draft, error, purchaseInvoiceId, approvedBy, approvedAt, note, edited, editedBy,
                    editedAt, documentFile, alreadyStarted, batchId, batchIndex, originalName, continuationOf, pageNo,
                    pages, pageSuggestion, null, null);
        }

        /**
         * Oldest form. The batch, page and continuation fields are null and pages is an empty
         * list, which pageCount() reports as one page.
         */
        public ScanResponse(UUID id, Instant scannedAt, String scannedBy, String source, ScanStatus status,
                            String provider, String model, Integer inputTokens, Integer outputTokens,
                            Integer cacheReadTokens, InvoiceDraft draft, String error, UUID purchaseInvoiceId,
                            String approvedBy, Instant approvedAt, String note, boolean edited, String editedBy,
                            Instant editedAt, String documentFile, StartedDocument alreadyStarted) {
            this(id, scannedAt, scannedBy, source, status, provider, model, inputTokens, outputTokens,
                    cacheReadTokens, draft, error, purchaseInvoiceId, approvedBy, approvedAt, note, edited, editedBy,
                    editedAt, documentFile, alreadyStarted, null, null, null, null, null, List.of(), null);
        }

        /**
         * True exactly when a JournalFiling is attached to the reading.
         */
        public boolean filedInJournal() {
            return filed != null;
        }

        /** Pages of the document — never less than one. */
        public int pageCount() {
            // A missing or empty page list still counts as one page; three PageRefs give 3.
            return pages == null || pages.isEmpty() ? 1 : pages.size();
        }

        /** Only a recognized reading without an unfinished approval can still be worked on. */
        public boolean workable() {
            // APPROVED, REJECTED and FAILED readings return false even without an unfinished
            // approval.
            return status == ScanStatus.RECOGNIZED && unfinishedApproval == null;
        }
    }

    /** The last approval of this invoice did not finish. */
    public record UnfinishedApproval(UUID invoiceId, Instant startedAt, String startedBy, Instant failedAt,
                                     String failure, Boolean booked, boolean resolved, boolean cancellable,
                                     String invoiceNumber, int lines, BigDecimal amount, String sentence,
                                     Instant settlesAt, UUID failedLineId, String failedLine, boolean leaveOut,
                                     List<UUID> pagesOnTheirOwn) {
        /**
         * Short form with no failed line, leaveOut false and an empty pagesOnTheirOwn, so
         * ownApproval() answers false for every page.
         */
        public UnfinishedApproval(UUID invoiceId, Instant startedAt, String startedBy, Instant failedAt,
                                  String failure, Boolean booked, boolean resolved, boolean cancellable,
                                  String invoiceNumber, int lines, BigDecimal amount, String sentence,
                                  Instant settlesAt) {
            this(invoiceId, startedAt, startedBy, failedAt, failure, booked, resolved, cancellable, invoiceNumber,
                    lines, amount, sentence, settlesAt, null, null, false, List.of());
        }

        /** Whether the given page is one of {@code pagesOnTheirOwn}. */
        public boolean ownApproval(UUID pageScanId) {
            // Both null checks guard contains. A null list would throw, and immutable lists such
            // as the List.of() set by the short constructor throw NullPointerException on
            // contains(null).
            return pagesOnTheirOwn != null && pageScanId != null && pagesOnTheirOwn.contains(pageScanId);
        }
    }

    /** The lines of an invoice to leave out when approving it again. */
    public record ApproveAgainRequest(List<UUID> withoutLines) {
    }

    /** One page of a document. */
    public record PageRef(UUID scanId, int pageNo, String originalName, boolean hasImage) {
    }

    /**
     * One judged criterion behind a PageSuggestion: a code, its verdict and an explaining
     * sentence.
     */
    public record PageCriterion(String code, String verdict, String sentence) {
    }

    /** A page suggested for attaching to an invoice that is still being read. */
    public record PageSuggestion(UUID headScanId, String headLabel, UUID pageScanId, int pageNo, double score,
                                 boolean auto, boolean tie, List<PageCriterion> criteria, String sentence) {
    }

    /** A pending batch checked for pages that belong together. */
    public record BatchCheck(UUID batchId, int pages, List<PageSuggestion> joined,
                             List<PageSuggestion> suggested, String sentence, String failure) {
        /**
         * Leaves failure null.
         */
        public BatchCheck(UUID batchId, int pages, List<PageSuggestion> joined,
                          List<PageSuggestion> suggested, String sentence) {
            this(batchId, pages, joined, suggested, sentence, null);
        }
    }

    /** A pending page judged by what the document looks like. */
    public record VisualCheck(ScanResponse document, Boolean samePaper, List<Integer> order,
                              String reasons, int readings, String sentence) {
    }

    /** A document that has already been read: who read it, when and what it held. */
    public record StartedDocument(UUID scanId, Instant scannedAt, String editedBy, String supplierName,
                                  String invoiceNumber, LocalDate invoiceDate, BigDecimal totalInclVat,
                                  String reason, boolean approved, UUID purchaseInvoiceId, boolean certain,
                                  String sentence) {
    }

    /**
     * Draft edits to store for a reading, together with the document file and an optional page
     * count.
     */
    public record SaveDraftRequest(InvoiceDraft draft, String documentFile, Integer pages) {
        /**
         * Leaves pages null.
         */
        public SaveDraftRequest(InvoiceDraft draft, String documentFile) {
            this(draft, documentFile, null);
        }
    }

    /**
     * One confirmed line for approval. It is reduced to the article, quantity, price excluding
     * VAT, storage data and where the line sits on the document.
     */
    public record ApproveLine(UUID articleId, BigDecimal quantity, BigDecimal unitPriceExclVat,
                              String batchNumber, java.time.LocalDate expiryDate,
                              Integer page,
                              // the invoice's own line number, echoed from the draft
                              String lineNo) {
        /**
         * Leaves page and lineNo null.
         */
        public ApproveLine(UUID articleId, BigDecimal quantity, BigDecimal unitPriceExclVat,
                           String batchNumber, java.time.LocalDate expiryDate) {
            this(articleId, quantity, unitPriceExclVat, batchNumber, expiryDate, null, null);
        }
    }

    /** Operator-confirmed fields, overriding whatever the AI read. */
    public record ApproveRequest(
            UUID supplierId,
            String invoiceNumber,
            LocalDate invoiceDate,
            LocalDate deliveryDate,
            List<ApproveLine> lines,
            String note,
            UUID pendingInvoiceId,
            boolean confirmDuplicate,
            String documentType,
            String paymentMethod,
            UUID locationId,
            Integer pages) {
        /**
         * Leaves pages null.
         */
        public ApproveRequest(UUID supplierId, String invoiceNumber, LocalDate invoiceDate, LocalDate deliveryDate,
                              List<ApproveLine> lines, String note, UUID pendingInvoiceId, boolean confirmDuplicate,
                              String documentType, String paymentMethod, UUID locationId) {
            this(supplierId, invoiceNumber, invoiceDate, deliveryDate, lines, note, pendingInvoiceId, confirmDuplicate,
                    documentType, paymentMethod, locationId, null);
        }

        public ApproveRequest(UUID supplierId, String invoiceNumber, LocalDate invoiceDate, LocalDate deliveryDate,
                              List<ApproveLine> lines, String note, UUID pendingInvoiceId, boolean confirmDuplicate,
                              String documentType, String paymentMethod) {
            // Fills locationId from TillContext.locationId(), read at the moment the request is
            // built; pages stays null.
            this(supplierId, invoiceNumber, invoiceDate, deliveryDate, lines, note, pendingInvoiceId, confirmDuplicate,
                    documentType, paymentMethod, TillContext.locationId());
        }

        public ApproveRequest(UUID supplierId, String invoiceNumber, LocalDate invoiceDate, LocalDate deliveryDate,
                              List<ApproveLine> lines, String note, UUID pendingInvoiceId, boolean confirmDuplicate,
                              String documentType) {
            // Leaves paymentMethod null and takes locationId from TillContext.locationId() when
            // built; pages stays null.
            this(supplierId, invoiceNumber, invoiceDate, deliveryDate, lines, note, pendingInvoiceId, confirmDuplicate,
                    documentType, null, TillContext.locationId());
        }

        /**
         * Copy with confirmDuplicate set to true and every other component, pages included,
         * carried over. The original request is left unchanged.
         */
        public ApproveRequest confirmed() {
            return new ApproveRequest(supplierId, invoiceNumber, invoiceDate, deliveryDate, lines, note,
                    pendingInvoiceId, true, documentType, paymentMethod, locationId, pages);
        }
    }

    /**
     * Carries only the reason text for a rejection.
     */
    public record RejectRequest(String reason) {
    }
}
