package site.obvoro.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import site.obvoro.common.ui.TBNoFieldNew;

/** The document lists' status icons: each status that a document takes (-1 cancelled, 0 to 3) has its image. */
class StatusIconsTest {
    private final FormClient web = FormClient.start();

    @ParameterizedTest
    @ValueSource(ints = { -1, 0, 1, 2, 3 })
    void eachStatusHasItsIcon(int status) {
        String icon = new TBNoFieldNew.TBStatus(status).getImage();
        // The icon path is fetched relative to /forms/. A redirect fails the test too, because it
        // is not followed.
        assertEquals(200, web.getBytes(icon).statusCode(), icon);
    }
}
