/*
 * Stand-in for the public timetable API, which no machine here reaches: a small HTTP server on
 * this machine that answers the four requests the app makes, computing each answer from
 * timetable.txt beside this file and the clock. From the project's folder:
 * java stubs/server/timetable/TimetableServer.java [port]
 */
package timetable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimetableServer
{
    static final String DATA = "stubs/server/timetable/timetable.txt";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    static final Pattern TRIP = Pattern.compile("(.+)T(\\d{8})N(\\d+)");
    static final int DEPARTURES_PER_LINE = 6;

    record Area(String id, String name, String town, String type, double latitude, double longitude) {}

    record Point(String id, Area area, String platform) {}

    record Line(String id, String code, String destination, int headway, int between, int delay,
                int cancelEvery, List<Point> points)
    {
        String pattern()
        {
            return id + "P";
        }

        int tripsPerDay()
        {
            return 24 * 60 / headway;
        }
    }

    record Trip(Line line, LocalDate day, int number)
    {
        String id()
        {
            return line.id + "T" + day.format(DAY) + "N" + number;
        }

        LocalDateTime aimed(int stop)
        {
            return day.atStartOfDay().plusMinutes((long) number * line.headway + (long) stop * line.between);
        }

        boolean cancelled()
        {
            return number % line.cancelEvery == line.cancelEvery - 1;
        }

        boolean underWay(LocalDateTime now)
        {
            return !cancelled() && !aimed(0).isAfter(now);
        }

        LocalDateTime expected(int stop, LocalDateTime now)
        {
            return underWay(now) ? aimed(stop).plusMinutes(line.delay) : aimed(stop);
        }

        Map<String, Object> stopTime(int stop, LocalDateTime now)
        {
            Map<String, Object> stopTime = object("aimedDepartureTime", aimed(stop).format(TIME));
            if (underWay(now))
            {
                stopTime.put("estimatedDepartureTime", expected(stop, now).format(TIME));
            }
            stopTime.put("tripStatus", cancelled() ? "CANCEL" : !underWay(now) ? "PLANNED"
                : expected(stop, now).isBefore(now) ? "PASSED" : "DRIVING");
            stopTime.put("_links", links("journey_pattern_point/" + line.pattern() + "_" + (stop + 1),
                "vehicle_journey/" + id()));
            return stopTime;
        }
    }

    final Map<String, Area> areas = new LinkedHashMap<>();
    final Map<String, Point> points = new LinkedHashMap<>();
    final Map<String, Line> lines = new LinkedHashMap<>();

    TimetableServer(List<String> data)
    {
        for (String row : data)
        {
            String[] field = row.split("\\|", -1);
            switch (field[0])
            {
                case "area" -> areas.put(field[1], new Area(field[1], field[2], field[3], field[4],
                    Double.parseDouble(field[5]), Double.parseDouble(field[6])));
                case "point" -> points.put(field[1], new Point(field[1], areas.get(field[2]), field[3]));
                case "line" -> lines.put(field[1], new Line(field[1], field[2], field[3],
                    Integer.parseInt(field[4]), Integer.parseInt(field[5]), Integer.parseInt(field[6]),
                    Integer.parseInt(field[7]), Arrays.stream(field[8].split(",")).map(points::get).toList()));
                default -> { }
            }
        }
    }

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Timetable stand-in on http://localhost:" + server.getAddress().getPort());
    }

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException
    {
        TimetableServer timetable = new TimetableServer(Files.readAllLines(Path.of(DATA)));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v2/", timetable::handle);
        server.start();
        return server;
    }

    void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String[] part = path.split("/");
        Map<String, String> query = new LinkedHashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
        {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        LocalDateTime now = LocalDateTime.now();

        String body = null;
        if (path.equals("/v2/search") && query.containsKey("q"))
        {
            String text = query.get("q").toLowerCase();
            body = stopAreas(areas.values().stream().filter(area -> area.name.toLowerCase().contains(text)).toList());
        }
        else if (path.equals("/v2/stop_area/near") && query.containsKey("latlng"))
        {
            String[] latlng = query.get("latlng").split(",");
            double latitude = Double.parseDouble(latlng[0]);
            double longitude = Double.parseDouble(latlng[1]);
            body = stopAreas(areas.values().stream()
                .filter(area -> distance(area, latitude, longitude) <= 1000)
                .sorted(Comparator.comparingDouble(area -> distance(area, latitude, longitude))).toList());
        }
        else if (part.length == 5 && part[2].equals("stop_area") && part[4].equals("departures") && areas.containsKey(part[3]))
        {
            body = departures(areas.get(part[3]), now);
        }
        else if (part.length == 4 && part[2].equals("vehicle_journey"))
        {
            body = journey(part[3], now);
        }

        byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    static double distance(Area area, double latitude, double longitude)
    {
        double dLat = Math.toRadians(area.latitude - latitude);
        double dLon = Math.toRadians(area.longitude - longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(latitude))
            * Math.cos(Math.toRadians(area.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String stopAreas(List<Area> found)
    {
        List<Object> list = new ArrayList<>();
        for (Area area : found)
        {
            list.add(object("id", area.id, "name", area.name, "town", area.town, "type", area.type));
        }
        return json(object("stop_area", list));
    }

    /** The area's departures from now on, a few a line, with the last one passed; none at a line's end. */
    String departures(Area area, LocalDateTime now)
    {
        List<Object> stopTimes = new ArrayList<>();
        List<Object> patterns = new ArrayList<>();
        List<Object> routes = new ArrayList<>();
        List<Object> destinations = new ArrayList<>();
        List<Object> lineList = new ArrayList<>();
        for (Line line : lines.values())
        {
            for (int stop = 0; stop < line.points.size() - 1; stop++)
            {
                if (line.points.get(stop).area != area) continue;
                int count = 0;
                for (LocalDate day = now.toLocalDate().minusDays(1); !day.isAfter(now.toLocalDate().plusDays(1)); day = day.plusDays(1))
                {
                    for (int number = 0; number < line.tripsPerDay() && count < DEPARTURES_PER_LINE; number++)
                    {
                        Trip trip = new Trip(line, day, number);
                        if (!trip.expected(stop, now).isBefore(now.minusMinutes(line.headway)))
                        {
                            stopTimes.add(trip.stopTime(stop, now));
                            count++;
                        }
                    }
                }
                patterns.add(object("id", line.pattern(), "_links",
                    links("route/" + line.id + "R", "destination/" + line.id + "D")));
                routes.add(object("id", line.id + "R", "_links", links("line/" + line.id)));
                destinations.add(object("id", line.id + "D", "name", line.destination));
                lineList.add(object("id", line.id, "code", line.code));
            }
        }
        return json(object("stop_time", stopTimes, "journey_pattern", patterns, "route", routes,
            "destination", destinations, "line", lineList));
    }

    /** All stops of one trip; null for a trip that the data doesn't have. */
    String journey(String tripId, LocalDateTime now)
    {
        Matcher match = TRIP.matcher(tripId);
        if (!match.matches() || !lines.containsKey(match.group(1))) return null;
        Line line = lines.get(match.group(1));
        int number = Integer.parseInt(match.group(3));
        if (number >= line.tripsPerDay()) return null;
        Trip trip = new Trip(line, LocalDate.parse(match.group(2), DAY), number);

        List<Object> stopTimes = new ArrayList<>();
        List<Object> patternPoints = new ArrayList<>();
        Set<Object> stopPoints = new LinkedHashSet<>();
        for (int stop = 0; stop < line.points.size(); stop++)
        {
            Point point = line.points.get(stop);
            stopTimes.add(trip.stopTime(stop, now));
            patternPoints.add(object("id", line.pattern() + "_" + (stop + 1), "_links", links("stop_point/" + point.id)));
            Map<String, Object> stopPoint = object("id", point.id, "name", point.area.name, "town", point.area.town);
            if (!point.platform.isEmpty()) stopPoint.put("platformCode", point.platform);
            stopPoint.put("_links", links("stop_area/" + point.area.id));
            stopPoints.add(stopPoint);
        }
        return json(object("stop_time", stopTimes, "journey_pattern_point", patternPoints,
            "stop_point", new ArrayList<>(stopPoints)));
    }

    static Map<String, Object> object(Object... keysAndValues)
    {
        Map<String, Object> object = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    static List<Object> links(String... paths)
    {
        List<Object> links = new ArrayList<>();
        for (String path : paths)
        {
            links.add(object("href", "/v2/" + path));
        }
        return links;
    }

    static String json(Object value)
    {
        StringBuilder out = new StringBuilder();
        if (value instanceof Map<?, ?> map)
        {
            for (Map.Entry<?, ?> entry : map.entrySet())
            {
                out.append(out.length() == 0 ? "{" : ",").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
            }
            return out.length() == 0 ? "{}" : out.append('}').toString();
        }
        if (value instanceof List<?> list)
        {
            for (Object item : list)
            {
                out.append(out.length() == 0 ? "[" : ",").append(json(item));
            }
            return out.length() == 0 ? "[]" : out.append(']').toString();
        }
        out.append('"');
        for (char c : value.toString().toCharArray())
        {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < ' ') out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
