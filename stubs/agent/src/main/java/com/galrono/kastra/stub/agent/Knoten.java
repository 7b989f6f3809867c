/*
 * Stand-in for the node agent: what the node reports about itself. fakten builds NodeFacts from the
 * agent settings and the machine the stand-in runs on (/etc/os-release, os.* properties,
 * /proc/meminfo), with the PHP and Node.js versions installed under <disk>/opt/kastra/php|node/ as
 * runtimes. herzschlag builds a Heartbeat with load, memory and swap from /proc, CPU ratios
 * from the difference to the previous /proc/stat sample, and size and free space of the folder that
 * stands for the node's disk. Values that cannot be read stay zero.
 */
package com.galrono.kastra.stub.agent;

import com.galrono.kastra.grpc.v1.Heartbeat;
import com.galrono.kastra.grpc.v1.InstalledRuntime;
import com.galrono.kastra.grpc.v1.NodeFacts;
import com.galrono.kastra.grpc.v1.RuntimeType;
import com.google.protobuf.Timestamp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

final class Knoten {

    /** Previous /proc/stat cpu line: the ratios are taken over the time between two heartbeats. */
    private long[] cpuVorher;

    static NodeFacts fakten(Properties einst, Path disk) {
        Map<String, String> os = schluesselWerte(Path.of("/etc/os-release"), "=");
        NodeFacts.Builder f = NodeFacts.newBuilder()
                .setHostname(einst.getProperty("hostname", ""))
                .setOsId(os.getOrDefault("ID", System.getProperty("os.name")))
                .setOsVersion(os.getOrDefault("VERSION_ID", ""))
                .setKernel(System.getProperty("os.version"))
                .setArchitecture(System.getProperty("os.arch").equals("amd64") ? "x86_64" : System.getProperty("os.arch"))
                .setCpuCores(Runtime.getRuntime().availableProcessors())
                .setMemoryTotalBytes(kib(speicher().get("MemTotal")))
                .setAgentVersion(einst.getProperty("agentVersion", ErsatzAgent.VERSION))
                .addAllIpv4(liste(einst.getProperty("ipv4", "")))
                .addAllInstalledServices(liste(einst.getProperty("services", "")));
        try {
            f.setWwwFilesystem(Files.getFileStore(disk).type());
        } catch (IOException e) {
            // unknown file system: left empty
        }
        for (RuntimeType typ : List.of(RuntimeType.RUNTIME_PHP, RuntimeType.RUNTIME_NODE)) {
            String art = typ == RuntimeType.RUNTIME_PHP ? "php" : "node";
            try (Stream<Path> s = Files.list(disk.resolve("opt/kastra/" + art))) {
                for (Path v : s.filter(Files::isDirectory).sorted().toList()) {
                    f.addRuntimes(InstalledRuntime.newBuilder().setType(typ).setVersion(v.getFileName().toString()));
                }
            } catch (IOException e) {
                // none installed
            }
        }
        return f.build();
    }

    Heartbeat herzschlag(Path disk) {
        Instant jetzt = Instant.now();
        Heartbeat.Builder hb = Heartbeat.newBuilder()
                .setSentAt(Timestamp.newBuilder().setSeconds(jetzt.getEpochSecond()).setNanos(jetzt.getNano()));
        try {
            String[] last = Files.readString(Path.of("/proc/loadavg")).trim().split("\\s+");
            hb.setLoad1(Double.parseDouble(last[0])).setLoad5(Double.parseDouble(last[1]))
                    .setLoad15(Double.parseDouble(last[2]));
        } catch (IOException | RuntimeException e) {
            // no /proc: load stays 0
        }
        Map<String, String> mem = speicher();
        hb.setMemoryTotalBytes(kib(mem.get("MemTotal")))
                .setMemoryAvailableBytes(kib(mem.get("MemAvailable")))
                .setSwapTotalBytes(kib(mem.get("SwapTotal")))
                .setSwapFreeBytes(kib(mem.get("SwapFree")))
                .setDiskTotalBytes(disk.toFile().getTotalSpace())
                .setDiskFreeBytes(disk.toFile().getUsableSpace());
        cpuAnteile(hb);
        return hb.build();
    }

    /** cpu user nice system idle iowait irq softirq steal: busy = all but idle and iowait. */
    private void cpuAnteile(Heartbeat.Builder hb) {
        long[] jetzt;
        try (var zeilen = Files.lines(Path.of("/proc/stat"))) {
            jetzt = Arrays.stream(zeilen.findFirst().orElse("cpu").trim().split("\\s+"))
                    .skip(1).limit(8).mapToLong(Long::parseLong).toArray();
        } catch (IOException | RuntimeException e) {
            return;
        }
        long[] vorher = cpuVorher;
        cpuVorher = jetzt;
        if (vorher == null || jetzt.length < 8) {
            return;
        }
        long[] d = new long[8];
        long summe = 0;
        for (int i = 0; i < 8; i++) {
            d[i] = jetzt[i] - vorher[i];
            summe += d[i];
        }
        if (summe <= 0) {
            return;
        }
        hb.setCpuBusyRatio((double) (summe - d[3] - d[4]) / summe)
                .setCpuIowaitRatio((double) d[4] / summe)
                .setCpuStealRatio((double) d[7] / summe);
    }

    /** "a, b" -> [a, b] */
    private static List<String> liste(String kommaGetrennt) {
        return Arrays.stream(kommaGetrennt.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    private static Map<String, String> speicher() {
        return schluesselWerte(Path.of("/proc/meminfo"), ":");
    }

    /** "MemTotal:  16318480 kB" in bytes; 0 when absent. */
    private static long kib(String wert) {
        return wert == null ? 0 : Long.parseLong(wert.replace("kB", "").trim()) * 1024;
    }

    private static Map<String, String> schluesselWerte(Path datei, String trenner) {
        Map<String, String> werte = new HashMap<>();
        try {
            for (String zeile : Files.readAllLines(datei)) {
                int i = zeile.indexOf(trenner);
                if (i > 0) {
                    werte.put(zeile.substring(0, i).trim(), zeile.substring(i + 1).trim().replace("\"", ""));
                }
            }
        } catch (IOException e) {
            // file missing: no values
        }
        return werte;
    }
}
