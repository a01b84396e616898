package kd.epm.epdm.webapi.gl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.openapi.common.result.CustomApiResult;

/** Runs /gl/query through the controller, on the stand-in's data or on a store of the test's own. */
public final class GlQueries {

    private GlQueries() {
    }

    public static CustomApiResult<GlQueryResult> query(String taskNumber, String params) {
        return new GlQueryController().query(taskNumber, params);
    }

    /** Each row of a successful answer as its Arrays.toString text. */
    public static List<String> rows(CustomApiResult<GlQueryResult> result) {
        if (!result.getStatus()) {
            throw new AssertionError(result.getErrorCode() + ": " + result.getMessage());
        }
        return text(result.getData().getDataList());
    }

    /** Each row as its Arrays.toString text; a null list has none. */
    public static List<String> text(List<Object[]> dataList) {
        List<String> rows = new ArrayList<>();
        if (dataList != null) {
            for (Object[] row : dataList) {
                rows.add(Arrays.toString(row));
            }
        }
        return rows;
    }

    /** Runs the call with the store read from the given JSON text. */
    public static <T> T withStore(String json, Supplier<T> call) {
        try {
            Path file = Files.createTempFile("store", ".json");
            Files.write(file, json.getBytes(StandardCharsets.UTF_8));
            System.setProperty("stub.data", file.toString());
            try {
                return call.get();
            } finally {
                System.clearProperty("stub.data");
                Files.delete(file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
