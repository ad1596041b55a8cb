// Stand-in for the USGS, EMSC and INGV earthquake web services, which can't be reached here.
// Answers their query, detail and nearby-cities URLs from events.csv and cities.csv.
package com.talvetor.xhafe.earthquake.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves fixed earthquake data over HTTP on the loopback address. start loads events.csv and
 * cities.csv once. Each request on the query or nearby-cities path goes through answer, which
 * filters with select and writes GeoJSON for format=geojson, EMSC-style JSON for json, or
 * pipe-separated text for text. startAndRedirect keeps one server per JVM and points
 * ProviderRedirect at it.
 */
public class ProviderServer {
    private static final String FAILING = "providers.stub.failing";
    static final String USGS = "https://earthquake.usgs.gov";
    private static final String QUERY_PATH = "/fdsnws/event/1/query";
    private static final String CITIES_PATH = "/product/nearby-cities/";
    private static final String CITIES_FILE = "/us/nearby-cities.json";
    private static final int NEARBY = 5;
    private static final double EARTH_KM = 6371.0;
    private static final String[] POINTS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
    private static final DateTimeFormatter MICROS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS").withZone(ZoneOffset.UTC);

    private static ProviderServer started;

    private final int port;
    private final List<Event> events = new ArrayList<>();
    private final List<City> cities = new ArrayList<>();

    private static class Event {
        String id;
        long time;
        double latitude;
        double longitude;
        double depth;
        double mag;
        String place;
    }

    private static class City {
        String name;
        long population;
        double latitude;
        double longitude;
    }

    private ProviderServer(int port) {
        this.port = port;
    }

    /**
     * Starts the server on 127.0.0.1 (port 0 picks a free one). Event times count back from now.
     */
    public static ProviderServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ProviderServer stub = new ProviderServer(server.getAddress().getPort());
        long now = Instant.now().getEpochSecond() * 1000;

        for (String[] row : read("/events.csv", 7)) {
            Event event = new Event();
            event.id = row[0];
            // Event times are minutes before server start, so the data always looks recent, unlike
            // the real catalogs' fixed times.
            event.time = now - Long.parseLong(row[1]) * 60000;
            event.latitude = Double.parseDouble(row[2]);
            event.longitude = Double.parseDouble(row[3]);
            event.depth = Double.parseDouble(row[4]);
            event.mag = Double.parseDouble(row[5]);
            event.place = row[6];
            stub.events.add(event);
        }

        for (String[] row : read("/cities.csv", 4)) {
            City city = new City();
            city.name = row[0];
            city.population = Long.parseLong(row[1]);
            city.latitude = Double.parseDouble(row[2]);
            city.longitude = Double.parseDouble(row[3]);
            stub.cities.add(city);
        }

        server.createContext(QUERY_PATH, exchange -> stub.answer(exchange, now));
        server.createContext(CITIES_PATH, exchange -> stub.answer(exchange, now));
        server.start();
        return stub;
    }

    /**
     * Starts one server per JVM on a free port, points providers.stub at it and installs the
     * redirect. A JVM whose providers.stub is already set keeps that server.
     */
    public static synchronized ProviderServer startAndRedirect() throws IOException {
        if (started == null) {
            String address = System.getProperty(ProviderRedirect.PROPERTY);

            if (address != null) {
                started = new ProviderServer(Integer.parseInt(address.substring(address.indexOf(':') + 1)));
            } else {
                started = start(0);
                System.setProperty(ProviderRedirect.PROPERTY, "127.0.0.1:" + started.port);
            }
        }

        ProviderRedirect.install();
        return started;
    }

    /**
     * While true, every request in this JVM is answered with HTTP 500.
     */
    public static void setFailing(boolean failing) {
        System.setProperty(FAILING, String.valueOf(failing));
    }

    public int getPort() {
        return port;
    }

    private static List<String[]> read(String name, int columns) throws IOException {
        List<String[]> rows = new ArrayList<>();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                ProviderServer.class.getResourceAsStream(name), StandardCharsets.UTF_8))) {
            // Skips the header; the last column keeps its commas.
            String line = reader.readLine();

            while ((line = reader.readLine()) != null)
                if (!line.isEmpty())
                    rows.add(line.split(",", columns));
        }

        return rows;
    }

    private void answer(HttpExchange exchange, long now) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();

        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0)
                    query.put(pair.substring(0, equals),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }

        String path = exchange.getRequestURI().getPath();
        String type = "application/json";
        int status = 200;
        String body;

        try {
            // While the providers.stub.failing property is true, every request gets HTTP 500,
            // whatever its URL.
            if (Boolean.getBoolean(FAILING)) {
                status = 500;
                body = "Internal Server Error";
            } else if (path.startsWith(CITIES_PATH)) {
                Event event = find(path.substring(CITIES_PATH.length()).split("/")[0]);
                body = event == null ? null : nearbyCities(event).toString();
            } else if (query.containsKey("eventid")) {
                Event event = find(query.get("eventid"));
                body = event == null ? null : usgsFeature(event, now, true).toString();
            } else {
                List<Event> selected = select(query);
                String format = query.getOrDefault("format", "");

                if (format.equals("geojson")) {
                    body = usgs(selected, now);
                } else if (format.equals("json")) {
                    body = emsc(selected, now);
                } else if (format.equals("text")) {
                    type = "text/plain";
                    body = ingv(selected);
                } else {
                    throw new IllegalArgumentException("Unknown format: " + format);
                }
            }

            if (body == null) {
                status = 404;
                body = "Not Found";
            }
        } catch (RuntimeException e) {
            status = 400;
            body = "Bad Request: " + e.getMessage();
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);

        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Event find(String id) {
        for (Event event : events)
            if (event.id.equals(id))
                return event;
        return null;
    }

    /**
     * Only starttime, endtime, minmagnitude or minmag, orderby and limit are read. Other FDSN
     * parameters, such as latitude, longitude and maxradius, are ignored here, whereas the real
     * services filter by them.
     */
    private List<Event> select(Map<String, String> query) {
        long start = query.containsKey("starttime") ? parseTime(query.get("starttime"), false) : Long.MIN_VALUE;
        long end = query.containsKey("endtime") ? parseTime(query.get("endtime"), true) : Long.MAX_VALUE;
        String minMag = query.getOrDefault("minmagnitude", query.get("minmag"));
        double min = minMag == null ? Double.NEGATIVE_INFINITY : Double.parseDouble(minMag);
        List<Event> selected = new ArrayList<>();

        for (Event event : events)
            if (event.time >= start && event.time <= end && event.mag >= min)
                selected.add(event);

        Comparator<Event> byTime = Comparator.comparingLong(event -> event.time);
        Comparator<Event> byMag = Comparator.comparingDouble(event -> event.mag);
        String order = query.getOrDefault("orderby", "time");

        if (order.equals("time-asc"))
            selected.sort(byTime);
        else if (order.equals("magnitude"))
            selected.sort(byMag.reversed());
        else if (order.equals("magnitude-asc"))
            selected.sort(byMag);
        else if (order.equals("time"))
            selected.sort(byTime.reversed());
        else
            throw new IllegalArgumentException("Unknown orderby: " + order);

        if (query.containsKey("limit")) {
            int limit = Integer.parseInt(query.get("limit"));
            if (selected.size() > limit)
                return new ArrayList<>(selected.subList(0, limit));
        }

        return selected;
    }

    /**
     * Reads the time as the app sends it: a UTC date-time ending in Z, or a bare local date (a
     * bare end date takes in that whole day).
     */
    private static long parseTime(String value, boolean end) {
        if (value.endsWith("Z"))
            return Instant.parse(value).toEpochMilli();

        // In this stub, times without Z are read in the JVM's default zone, while FDSN services
        // read all times as UTC.
        ZoneId zone = ZoneId.systemDefault();
        if (value.length() == 10) {
            LocalDate date = LocalDate.parse(value);
            if (end)
                return date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1;
            return date.atStartOfDay(zone).toInstant().toEpochMilli();
        }

        return LocalDateTime.parse(value).atZone(zone).toInstant().toEpochMilli();
    }

    /**
     * The update time is made up as 20 minutes after the event, capped at server start. An event 5
     * minutes old gets updated equal to now.
     */
    private static long updated(Event event, long now) {
        return Math.min(event.time + 20 * 60000, now);
    }

    private static JsonArray coordinates(double longitude, double latitude, double depth) {
        JsonArray coordinates = new JsonArray();
        coordinates.add(longitude);
        coordinates.add(latitude);
        coordinates.add(depth);
        return coordinates;
    }

    private static JsonObject feature(Event event, JsonObject properties, JsonArray coordinates) {
        JsonObject geometry = new JsonObject();
        geometry.addProperty("type", "Point");
        geometry.add("coordinates", coordinates);
        JsonObject feature = new JsonObject();
        feature.addProperty("type", "Feature");
        feature.add("properties", properties);
        feature.add("geometry", geometry);
        feature.addProperty("id", event.id);
        return feature;
    }

    private static String collection(JsonArray features) {
        JsonObject collection = new JsonObject();
        collection.addProperty("type", "FeatureCollection");
        collection.add("features", features);
        return collection.toString();
    }

    private String usgs(List<Event> selected, long now) {
        JsonArray features = new JsonArray();
        for (Event event : selected)
            features.add(usgsFeature(event, now, false));
        return collection(features);
    }

    private JsonObject usgsFeature(Event event, long now, boolean detail) {
        JsonObject properties = new JsonObject();
        properties.addProperty("mag", event.mag);
        properties.addProperty("place", event.place);
        properties.addProperty("time", event.time);
        properties.addProperty("updated", updated(event, now));

        // The detail's products hold only a nearby-cities entry, which points at USGS and so comes
        // back here through the redirect. Real USGS detail feeds carry more products.
        if (detail) {
            JsonObject json = new JsonObject();
            json.addProperty("url", USGS + CITIES_PATH + event.id + CITIES_FILE);
            JsonObject contents = new JsonObject();
            contents.add("nearby-cities.json", json);
            JsonObject product = new JsonObject();
            product.add("contents", contents);
            JsonArray nearby = new JsonArray();
            nearby.add(product);
            JsonObject products = new JsonObject();
            products.add("nearby-cities", nearby);
            properties.add("products", products);
        } else {
            properties.addProperty("detail", USGS + QUERY_PATH + "?eventid=" + event.id + "&format=geojson");
        }

        // Horizontal distance in degrees to the nearest listed place.
        double nearest = Double.MAX_VALUE;
        for (City city : cities)
            nearest = Math.min(nearest, angle(city, event));
        properties.addProperty("dmin", Math.round(Math.toDegrees(nearest) * 1000) / 1000.0);

        return feature(event, properties,
                coordinates(event.longitude, event.latitude, event.depth));
    }

    private String emsc(List<Event> selected, long now) {
        JsonArray features = new JsonArray();

        for (Event event : selected) {
            JsonObject properties = new JsonObject();
            properties.addProperty("unid", event.id);
            properties.addProperty("mag", event.mag);
            properties.addProperty("flynn_region", event.place.toUpperCase());
            properties.addProperty("time", MICROS.format(Instant.ofEpochMilli(event.time)));
            properties.addProperty("lastupdate", MICROS.format(Instant.ofEpochMilli(updated(event, now))));
            // EMSC gives the depth as a negative height.
            features.add(feature(event, properties,
                    coordinates(event.longitude, event.latitude, -event.depth)));
        }

        return collection(features);
    }

    private static String ingv(List<Event> selected) {
        // Author, MagType, MagAuthor and EventType are fixed here, and Catalog and Contributor are
        // left empty, whereas real INGV text gives them per event.
        StringBuilder text = new StringBuilder("#EventID|Time|Latitude|Longitude|Depth/Km|Author|Catalog"
                + "|Contributor|ContributorID|MagType|Magnitude|MagAuthor|EventLocationName|EventType\n");

        for (Event event : selected) {
            text.append(event.id).append('|')
                    .append(MICROS.format(Instant.ofEpochMilli(event.time))).append('|')
                    .append(event.latitude).append('|')
                    .append(event.longitude).append('|')
                    .append(event.depth).append("|SURVEY-INGV||||ML|")
                    .append(event.mag).append("|--|")
                    .append(event.place).append("|earthquake\n");
        }

        return text.toString();
    }

    private JsonArray nearbyCities(Event event) {
        List<City> nearest = new ArrayList<>(cities);
        nearest.sort(Comparator.comparingDouble(city -> angle(city, event)));
        JsonArray result = new JsonArray();

        for (City city : nearest.subList(0, Math.min(NEARBY, nearest.size()))) {
            // Initial bearing from the city towards the event, as a 16-point compass direction.
            double lat1 = Math.toRadians(city.latitude);
            double lat2 = Math.toRadians(event.latitude);
            double deltaLon = Math.toRadians(event.longitude - city.longitude);
            double bearing = Math.toDegrees(Math.atan2(Math.sin(deltaLon) * Math.cos(lat2),
                    Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(deltaLon)));

            JsonObject json = new JsonObject();
            json.addProperty("distance", Math.round(angle(city, event) * EARTH_KM));
            json.addProperty("direction", POINTS[(int) Math.round((bearing + 360) / 22.5) % 16]);
            json.addProperty("latitude", city.latitude);
            json.addProperty("longitude", city.longitude);
            json.addProperty("name", city.name);
            json.addProperty("population", city.population);
            result.add(json);
        }

        return result;
    }

    /**
     * Great-circle angle in radians between a city and an event (haversine).
     */
    private static double angle(City city, Event event) {
        double deltaLat = Math.toRadians(event.latitude - city.latitude);
        double deltaLon = Math.toRadians(event.longitude - city.longitude);
        double a = Math.pow(Math.sin(deltaLat / 2), 2) + Math.cos(Math.toRadians(city.latitude))
                * Math.cos(Math.toRadians(event.latitude)) * Math.pow(Math.sin(deltaLon / 2), 2);
        return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
