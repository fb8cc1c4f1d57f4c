/*
 * Checks the string PathUrl builds from a base URL, a path and query parameters. One test covers
 * encoding, repeated names and order; the other covers the trailing "?" that toString keeps so
 * callers can append their own parameters.
 */
package hu.sydator.commons.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** PathUrl as the services build their middleware URLs with it. */
public class PathUrlTest {

    private static final String BASE = "http://backend.example/RTEFacade_RIGHTV";

    @Test
    public void namesAndValuesAreEncodedSoEachStaysOneParameterInTheOrderGiven() {
        String url = new PathUrl("/ExtendedRecordingSearch").setBaseUrl(BASE)
                .addQueryParam("client", "json")
                .addQueryParam("name", "Știri & sport = 1/2")
                .addQueryParam("id", "1")
                .addQueryParam("id", "2")
                .toString();

        // Spaces become "+", and "&", "=" and "/" are percent-encoded so they cannot split the
        // value; the repeated id stays as two parameters, in the order added.
        assertEquals(BASE + "/ExtendedRecordingSearch?client=json&name=%C8%98tiri+%26+sport+%3D+1%2F2&id=1&id=2", url);
    }

    @Test
    public void theQueryAlwaysStartsWithAQuestionMarkSoMoreCanBeAppended() {
        assertEquals(BASE + "/GetServiceList?", new PathUrl("/GetServiceList").setBaseUrl(BASE).toString());
        // SearchService and AssetService append pre-encoded parameters after toString()
        assertEquals(BASE + "/ExtendedRecordingSearch?client=json&criteria=%3Csearch%3E",
                new PathUrl("/ExtendedRecordingSearch").setBaseUrl(BASE).addQueryParam("client", "json") + "&criteria=%3Csearch%3E");
    }
}
