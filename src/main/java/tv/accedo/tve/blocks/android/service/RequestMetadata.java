package tv.accedo.tve.blocks.android.service;

/**
 * Immutable: every field is final and set once by a constructor, so a different page needs a new
 * instance.
 */
public final class RequestMetadata {

    /**
     * Static class for sorting order.
     */
    public static final class SortOrder {

        /**
         * Holds constants only and is never instantiated.
         */
        private SortOrder() {
        }

        public static final String ASC = "asc";
        public static final String DESC = "desc";
    }

    public static final int DEFAULT_PAGE_SIZE = 100;
    public static final int DEFAULT_PAGE_NUMBER = 0;
    public static final String DEFAULT_SORTING_KEY = "availableDate";
    public static final String DEFAULT_SORTING_ORDER = SortOrder.DESC;

    public final Integer pageSize;
    public final Integer pageNumber;
    public final String sortingKey;
    public final String sortingOrder;

    /**
     * Construct request metadata object with the default parameter defined.
     */
    public RequestMetadata() {
        this.pageSize = DEFAULT_PAGE_SIZE;
        this.pageNumber = DEFAULT_PAGE_NUMBER;
        this.sortingKey = DEFAULT_SORTING_KEY;
        this.sortingOrder = DEFAULT_SORTING_ORDER;
    }

    /**
     * Construct request meta data object with the specified parameters.
     *
     * @param pageSize
     *            page size
     * @param pageNumber
     *            page number
     * @param sortingKey
     *            sorting key, such as, availableDate, title etc
     * @param sortingOrder
     *            sorting order, either asc or desc
     */
    public RequestMetadata(int pageSize, int pageNumber, String sortingKey, String sortingOrder) {
        // No checks are made. sortingOrder should be SortOrder.ASC or SortOrder.DESC, but any
        // string, including null, is stored as given.
        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
        this.sortingKey = sortingKey;
        this.sortingOrder = sortingOrder;
    }

}
