package tv.accedo.tve.blocks.android.service;

import java.util.ArrayList;

/**
 * The page of results is the list content itself: size() counts this page, while totalCount covers
 * all pages.
 */
public class PaginatedList<T> extends ArrayList<T> {

    private final Integer pageSize;
    private final Integer pageNumber;
    private final Integer totalCount;

    public PaginatedList(int pageSize, int pageNumber, int totalCount) {
        super();

        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
        this.totalCount = totalCount;
    }

    /**
     * Returns the pageSize
     *
     * @return
     */
    public int getPageSize() {
        return pageSize;
    }

    /**
     * Returns the pageNumber
     *
     * @return
     */
    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Returns the total count
     *
     * @return
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Checks whether the list has more pages
     *
     * @return false when there is no more pages. true otherwise.
     */
    public boolean hasMorePages() {
        // With pageSize 100 and totalCount 250, pageNumber 2 gives 200 < 250, so true; pageNumber
        // 3 gives 300, so false. The product is int arithmetic and wraps past Integer.MAX_VALUE.
        return pageSize * pageNumber < totalCount ? true : false;
    }

}
