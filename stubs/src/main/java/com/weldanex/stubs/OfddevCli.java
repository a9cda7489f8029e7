package com.weldanex.stubs;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.ofdrw.layout.OFDDoc;
import org.ofdrw.layout.element.Paragraph;

/**
 * Stand-in for the SC_OFDDev renderer CLI {@code ofddev} (outside program called by the app's
 * CliRenderer; test/dev only). Command line as the real one:
 * {@code ofddev -t <template.ot> -d <data.json> [-c <config.json>] -o <output.ofd|.pdf> -l <log>}.
 * <p>
 * The stand-in's .ot template is UTF-8 text: every {@code ${path}} is replaced by the value at that
 * path of the data JSON ({@code a.b}, {@code rows[0].name}); a line holding {@code [*]} is repeated
 * once per element of that array. Each resulting line is a paragraph of the output document, an OFD
 * (ofdrw) or a PDF (pdfbox) chosen by the output file's extension. The optional config is a JSON
 * object ({@code fontSize} in mm, default 4). One line is appended to the log file. Bad input
 * (missing option, unreadable or empty template, data that is not a JSON object, bad config,
 * unknown output format) prints a message and exits with 2.
 */
public final class OfddevCli {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    private OfddevCli() {
    }

    public static void main(String[] args) {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opt.put(args[i], args[i + 1]);
        }
        String log = opt.get("-l");
        try {
            for (String required : new String[]{"-t", "-d", "-o"}) {
                if (opt.get(required) == null) {
                    throw new IllegalArgumentException("missing option " + required
                            + " (usage: ofddev -t template.ot -d data.json [-c config.json] -o output -l log)");
                }
            }
            Path template = Paths.get(opt.get("-t"));
            Path output = Paths.get(opt.get("-o"));
            if (!Files.isRegularFile(template)) {
                throw new IllegalArgumentException("template not found: " + template);
            }
            String templateText = Files.readString(template, StandardCharsets.UTF_8);
            if (templateText.isBlank()) {
                throw new IllegalArgumentException("template is empty: " + template);
            }
            String dataText = Files.readString(Paths.get(opt.get("-d")), StandardCharsets.UTF_8);
            if (!JSONUtil.isTypeJSONObject(dataText.trim())) {
                throw new IllegalArgumentException("data is not a JSON object: " + opt.get("-d"));
            }
            JSONObject data = JSONUtil.parseObj(dataText);
            double fontSize = 4d;
            if (opt.get("-c") != null) {
                String configText = Files.readString(Paths.get(opt.get("-c")), StandardCharsets.UTF_8);
                if (!JSONUtil.isTypeJSONObject(configText.trim())) {
                    throw new IllegalArgumentException("config is not a JSON object: " + opt.get("-c"));
                }
                fontSize = JSONUtil.parseObj(configText).getDouble("fontSize", fontSize);
            }

            List<String> lines = fill(templateText, data);
            String name = output.getFileName().toString().toLowerCase();
            if (name.endsWith(".ofd")) {
                writeOfd(lines, output, fontSize);
            } else if (name.endsWith(".pdf")) {
                writePdf(lines, output, fontSize);
            } else {
                throw new IllegalArgumentException("unsupported output format: " + output.getFileName());
            }
            log(log, "INFO rendered " + output + " from " + template + " (" + lines.size() + " lines, "
                    + Files.size(output) + " bytes)");
            System.out.println("ofddev: wrote " + output);
        } catch (Exception e) {
            String msg = "ofddev: " + e.getMessage();
            log(log, "ERROR " + msg);
            System.out.println(msg);
            System.exit(2);
        }
    }

    /** Fills the placeholders line by line; a line with [*] repeats per array element. */
    static List<String> fill(String templateText, JSONObject data) {
        List<String> out = new ArrayList<>();
        for (String line : templateText.split("\\R")) {
            int star = line.indexOf("[*]");
            int open = star < 0 ? -1 : line.lastIndexOf("${", star);
            if (open < 0) {
                out.add(substitute(line, data));
                continue;
            }
            Object arr = data.getByPath(line.substring(open + 2, star));
            int n = arr instanceof JSONArray ? ((JSONArray) arr).size() : 0;
            for (int i = 0; i < n; i++) {
                out.add(substitute(line.replace("[*]", "[" + i + "]"), data));
            }
        }
        return out;
    }

    private static String substitute(String line, JSONObject data) {
        Matcher m = PLACEHOLDER.matcher(line);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Object v = data.getByPath(m.group(1).trim());
            m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : String.valueOf(v)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static void writeOfd(List<String> lines, Path output, double fontSize) throws IOException {
        try (OFDDoc doc = new OFDDoc(output)) {
            for (String line : lines) {
                doc.add(new Paragraph(line.isEmpty() ? " " : line, fontSize));
            }
        }
    }

    private static void writePdf(List<String> lines, Path output, double fontSize) throws IOException {
        float pt = (float) (fontSize * 72 / 25.4);
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, pt);
                cs.setLeading(pt * 1.5f);
                cs.newLineAtOffset(50, page.getMediaBox().getHeight() - 60);
                for (String line : lines) {
                    // The standard font has no CJK glyphs: characters outside Latin-1 print as '?'.
                    cs.showText(line.replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?"));
                    cs.newLine();
                }
                cs.endText();
            }
            doc.save(output.toFile());
        }
    }

    private static void log(String logFile, String line) {
        if (logFile == null) {
            return;
        }
        try {
            Files.writeString(Paths.get(logFile), LocalDateTime.now() + " " + line + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // the log is best effort; the exit code tells the outcome
        }
    }
}
