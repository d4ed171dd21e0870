/*
 * Starts the real application against module folders under src/test/modules and checks its
 * captured log output. A local HttpServer, started once for the class, answers the LiuLi version
 * check and counts requests in REQUESTS. The start method points liuli.url at that server and
 * swaps the context class loader so classpath lookups see the chosen folder. The tests share the
 * server and the counter, so counts are compared before and after a start, never as absolute
 * values.
 */
package com.af.v4.system.runtime;

import com.af.v4.system.common.core.exception.ServiceException;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * 经真实的Spring启动检查资源：测试模块在 src/test/modules 下，琉璃服务由本地小服务应答
 */
@ExtendWith(OutputCaptureExtension.class)
class ApplicationTest {

    private static final String UPDATE_MSG = "SystemV4 有新版本：V9.9.9";
    /**
     * Counts version queries over all tests in the class and is never reset.
     */
    private static final AtomicInteger REQUESTS = new AtomicInteger();
    /**
     * Created before any test runs and stopped after all of them.
     */
    private static HttpServer liuLi;

    @BeforeAll
    static void startLiuLi() throws Exception {
        // Port 0 lets the system choose a free port; start reads the real port back through
        // getAddress.
        liuLi = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        liuLi.createContext("/checkV4Version", exchange -> {
            REQUESTS.incrementAndGet();
            // Reports hasUpdate true with UPDATE_MSG whatever version is queried.
            byte[] body = ("{\"hasUpdate\": true, \"msg\": \"" + UPDATE_MSG + "\"}").getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, because the Chinese
            // message takes several bytes per character.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        liuLi.start();
    }

    @AfterAll
    static void stopLiuLi() {
        liuLi.stop(0);
    }

    /**
     * 以 src/test/modules 下的模块目录为类路径启动程序
     */
    private static void start(String modules, String... args) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader parent = thread.getContextClassLoader();
        String[] all = Stream.concat(Stream.of("--liuli.url=http://localhost:" + liuLi.getAddress().getPort()), Stream.of(args)).toArray(String[]::new);
        // The old context loader is the parent, so application classes still resolve; Path.toUri
        // adds the trailing slash that URLClassLoader needs to treat an existing directory as a
        // folder.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { Path.of("src/test/modules", modules).toUri().toURL() }, parent)) {
            thread.setContextClassLoader(loader);
            // The context is closed as soon as startup finishes, so no application keeps running
            // between tests; a failed startup throws out of run instead.
            SpringApplication.run(Application.class, all).close();
        } finally {
            // Restores the original loader even after a failed start, so later tests do not search
            // this module folder.
            thread.setContextClassLoader(parent);
        }
    }

    private static void startFaulty() {
        // Only the innermost cause is checked, so any wrapping added on the way out of
        // SpringApplication.run does not matter.
        assertThatThrownBy(() -> start("faulty")).hasRootCauseInstanceOf(ServiceException.class)
                .rootCause().hasMessage("Logic或SQL强制检查未通过，程序已强制中止，请查看错误详情");
    }

    @Test
    void devWithEveryResourceInOrderPasses(CapturedOutput output) throws Exception {
        start("ok");
        // The first two strings are the order module's Logic and Sql summaries, told apart only by
        // spacing, as the fault tests show; the user module must produce no Sql check line.
        assertThat(output).contains("【order】模块语法检查完成，共 1 个,正确 1 个,错误 0 个", "【order】模块语法检查完成，共 1个,正确1 个,错误 0 个",
                "【user】模块语法检查完成，共 1 个,正确 1 个,错误 0 个", "永无BUG", "小提示：").doesNotContain("检查【user】模块下Sql");
    }

    @Test
    void prodSkipsTheCheck(CapturedOutput output) throws Exception {
        // Taking the count before the start shows that a prod start sends no version query, even
        // though other tests have already queried.
        int requests = REQUESTS.get();
        start("faulty", "--spring.profiles.active=prod");
        // The faulty modules stop a dev start, so a clean start here shows the check is skipped
        // entirely under prod.
        assertThat(output).contains("跳过资源检查").doesNotContain("SystemV4 版本", "检查【");
        assertThat(REQUESTS.get()).isEqualTo(requests);
    }

    @Test
    void devLogsTheVersionAndWarnsOfAnUpdate(CapturedOutput output) throws Exception {
        start("ok");
        assertThat(output).contains("SystemV4 版本：V");
        // The update notice must end a WARN-level log line, which matches the msg field of the
        // local server's reply.
        assertThat(output.toString().lines()).anyMatch(line -> line.contains(" WARN ") && line.endsWith(UPDATE_MSG));
    }

    @Test
    void logicCheckReportsEachFault(CapturedOutput output) {
        startFaulty();
        assertThat(output).contains("检查【order】模块下Logic语法，共 4 个...", "Logic【orderSave】编译错误：第1行：括号 { 未闭合",
                "Logic【orderNoPath】未配置(2/4)", "未找到Logic【orderGone】的源文件：biz/order/logic/orderGone.logic",
                "【order】模块语法检查完成，共 4 个,正确 1 个,错误 3 个", "【user】模块语法检查完成，共 1 个,正确 1 个,错误 0 个");
    }

    @Test
    void sqlCheckReportsEachFault(CapturedOutput output) {
        startFaulty();
        // Both of order's Sql entries fail (one missing file, one without a path), and user's only
        // entry lacks a path, so the Sql errors total 3.
        assertThat(output).contains("检查【order】模块下Sql资源映射，共 2 个...", "未找到Sql【orderList】的源文件：biz/order/sql/orderList.sql",
                "Sql【orderNoPath】未配置(2/2)", "【order】模块语法检查完成，共 2个,正确0 个,错误 2 个",
                "Sql【userList】未配置(1/1)", "【user】模块语法检查完成，共 1个,正确0 个,错误 1 个");
    }

    @Test
    void failedCheckListsTheErrorsAndStops(CapturedOutput output) {
        startFaulty();
        assertThat(output).contains("佛曰：bug泛滥，我已瘫痪！", "Logic强制检查未通过，共有3项错误", "SQL强制检查未通过，共有3项错误", "至理名言：");
        // 错误列表不清空，之前失败的启动留下的项排在前面：只看编号连续与最后几项
        Matcher item = Pattern.compile(" \\* (\\d+)\\. (.*)").matcher(output.toString());
        List<String> items = new ArrayList<>();
        while (item.find()) {
            // Numbers must start at 0 and rise by one at each match, so no item is skipped or
            // repeated over the whole captured output.
            assertThat(item.group(1)).isEqualTo(String.valueOf(items.size()));
            items.add(item.group(2));
        }
        // The last six items are this start's errors: the three Logic ones, then the three Sql
        // ones, in module and mapping order.
        assertThat(items.subList(items.size() - 6, items.size())).containsExactly("Logic【orderSave】编译错误：第1行：括号 { 未闭合",
                "Logic【orderNoPath】未配置(2/4)", "未找到Logic【orderGone】的源文件：biz/order/logic/orderGone.logic",
                "未找到Sql【orderList】的源文件：biz/order/sql/orderList.sql", "Sql【orderNoPath】未配置(2/2)", "Sql【userList】未配置(1/1)");
    }
}
