// Stand-in for the platform's service call, the host's part of the start:
//   ServiceName method [arg ...]
// Each arg is JSON text or @file. A simple name is a GL service interface, resolved through
// GLServiceFactory; a class name with dots is instantiated, as the BI platform does with a
// post-processor. The result is printed: a String as it is, a DataSet as a JSON array of rows, a
// table as its rows, anything else as JSON; an open-API error with its HTTP status.
package kd.bos.mservice;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.TimeZone;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.google.common.collect.Table;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.algo.DataSet;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.fi.gl.business.GLServiceFactory;

public class ServiceCall {

    private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS).setTimeZone(TimeZone.getDefault());

    public static void main(String[] args) {
        try {
            System.out.println(call(args));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            System.err.println((cause instanceof RestApiException ? ((RestApiException) cause).getStatusCode().getCode() + " " : "")
                    + cause.getMessage());
            System.exit(1);
        } catch (Exception e) {
            System.err.println(e.getMessage());
            System.exit(2);
        }
    }

    static String call(String[] args) throws Exception {
        if (args.length < 2) {
            throw new IllegalArgumentException("usage: ServiceName method [arg ...]");
        }
        Object service = args[0].contains(".") ? Class.forName(args[0]).getDeclaredConstructor().newInstance()
                : GLServiceFactory.getService(args[0]);
        Method method = null;
        for (Method candidate : service.getClass().getMethods()) {
            // of two overloads, the one that takes text as text
            if (candidate.getName().equals(args[1]) && candidate.getParameterCount() == args.length - 2
                    && (method == null || Arrays.stream(candidate.getParameterTypes()).allMatch(String.class::equals))) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(args[0] + " has no method " + args[1] + " with " + (args.length - 2) + " args");
        }
        Type[] types = method.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(args[i + 2], types[i]);
        }
        Object result = method.invoke(service, values);
        if (result instanceof DataSet) {
            result = ((DataSet) result).toMaps();
        } else if (result instanceof Table) {
            result = ((Table<?, ?, ?>) result).rowMap();
        }
        return result instanceof String ? (String) result : MAPPER.writeValueAsString(result);
    }

    private static Object convert(String arg, Type type) throws IOException {
        String text = arg.startsWith("@") ? Files.readString(Path.of(arg.substring(1)), StandardCharsets.UTF_8) : arg;
        try {
            return MAPPER.readValue(text, MAPPER.constructType(type));
        } catch (IOException e) {
            // plain text that is no JSON, e.g. a JSON request handed to a String parameter or an unquoted date
            return MAPPER.convertValue(text, MAPPER.constructType(type));
        }
    }
}
