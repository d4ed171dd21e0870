/*
 * Runs a start-up check of each module's logic.xml and sql.xml resources, but only when the
 * environment type is DEV; other environments only log that the check was skipped. checkAll builds
 * two resource paths per module from ModuleMapper and hands them to checkLogicGrammar and
 * checkSqlResource, which parse the XML through loadDocument and look up each alias in LogicMapper
 * or SqlMapper. Both checkers append messages to the shared static ERROR_ARRAY and return their
 * error counts. checkAll then either logs a success banner with a random tip or logs the collected
 * errors and throws ServiceException, which aborts bean initialisation.
 */
package com.af.v4.system.runtime.service;

import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.utils.ApplicationUtils;
import com.af.v4.system.common.expression.core.Program;
import com.af.v4.system.common.liuli.utils.LiuLiUtil;
import com.af.v4.system.common.plugins.core.CommonTools;
import com.af.v4.system.common.plugins.io.IOTools;
import com.af.v4.system.common.resource.core.ResourceIndexer;
import com.af.v4.system.common.resource.enums.ResourceType;
import com.af.v4.system.common.resource.mapper.AbstractResourceMapper;
import com.af.v4.system.common.resource.mapper.LogicMapper;
import com.af.v4.system.common.resource.mapper.ModuleMapper;
import com.af.v4.system.common.resource.mapper.SqlMapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.xml.sax.SAXException;

/**
 * 资源检查
 */
@Service
public class ResCheckService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResCheckService.class);

    /**
     * 错误信息
     */
    private static final List<String> ERROR_ARRAY = new ArrayList<>();
    /**
     * 名人名言
     */
    private final static String[] sentence = { "软件开发往往是这样：最开始的90%代码占用了开始的90%的开发时间；剩下10%代码同样需要90%的开发时间。", "这不是一个bug，这只是一个未列出来的特性。", "作为一个程序员，郁闷的事情是，⾯对一个代码块，却不敢去修改。更糟糕的是，这个代码块还是⾃⼰写的。", "在系统测试阶段查找并修复 Bug，花费的时间和工作量是让开发者自己找 Bug 的三倍。在正式上线后查找并修复 Bug，花费的时间和工作量是系统测试阶段的十倍。因此一定要让开发者自己做单元测试。", "不要站着调试。站着会让你的耐心减半，而且你需要集中所有精力。", "测试可以发现bug的存在，但不能证明bug不存在。", "新系统的每个新用户都会发现一类新的Bug。", "修复损坏的程序的第一步就是让它不断失败。", "有两种方法能写出没有错误的程序；但只有第三种好用。", "代码写的越急，程序跑得越慢。", "在所有的程序错误中，80%是语法错误，剩下20%里，80%是简单的逻辑错误，再剩下4%里，80%是指针错误，只有余下的0.8%才是困难的问题。" };
    /**
     * 小提示
     */
    private final static String[] prompt = { "生产环境下关闭Hibernate的自动建表，这是一个基本常识，好在我们已经这么做了。", "如何优雅的写Logic？使用Logic for IDEA提示插件，获得更智能的开发体验。", "不用怀念V3，往前走，别回头。", "将Logic文件像Java一样按照不同模块不同作用存放，这样的项目层级结构会更清晰。", "当你写出了超过150行的复杂SQL，尝试离开位置，到外面透透气，回来再想想，有没有更好的解决办法呢。", "如果你需要实现的业务涉及到使用新的框架、技术或者依赖，请与研发组确认，不要自己尝试增加任何依赖。", "如何成为一名好的程序员？偷懒吧，「懒」是程序员应有的美德，学着用软件工程思想来减少自己的重复低效工作。", "后端接口超过10秒就必须优化了，对于大量数据处理的业务，尝试用MQ，异步或者任务调度框架。", "代码可以重构，但重构前一定要备份，一定要备份，一定要备份。" };
    /**
     * The three mappers resolve module and alias names to resource entries; they are injected once
     * through the constructor and only read afterwards.
     */
    private final SqlMapper sqlMapper;
    private final ModuleMapper moduleMapper;
    private final LogicMapper logicMapper;
    private final ApplicationUtils applicationUtils;
    private final LiuLiUtil liuLiUtil;

    public ResCheckService(SqlMapper sqlMapper, ModuleMapper moduleMapper, LogicMapper logicMapper, ApplicationUtils applicationUtils, LiuLiUtil liuLiUtil) {
        this.sqlMapper = sqlMapper;
        this.moduleMapper = moduleMapper;
        this.logicMapper = logicMapper;
        this.applicationUtils = applicationUtils;
        this.liuLiUtil = liuLiUtil;
    }

    /**
     * 后置检查所有资源
     */
    @PostConstruct
    public void checkAll(){
        // All checking, including the version lookup, happens only inside the DEV branch.
        EnvType envType = applicationUtils.getEnvType();
        if (envType == EnvType.DEV){
            // The version comes from the jar manifest's Implementation-Version, so it is null when
            // the class is not loaded from a jar that declares one.
            String nowVersion = ResCheckService.class.getPackage().getImplementationVersion();
            LOGGER.info("SystemV4 版本：V" + nowVersion);
            // 检查更新
            JSONObject result = liuLiUtil.checkV4Version(nowVersion);
            // Only the update hint is reported here; an available newer version never stops
            // start-up.
            if (result.getBoolean("hasUpdate")) {
                LOGGER.warn(result.getString("msg"));
            }
            // These totals are summed over all modules, so one bad entry in any module is enough
            // to fail the check.
            int GrammarErrorNums = 0;
            int GrammarErrorSQLNums = 0;
            LOGGER.info("==================开始资源强制检查==================");
            Map<String, Map<String, String>> map = moduleMapper.getMap();
            for (String module : map.keySet()) {
                String modulePath = map.get(module).get("path");
                // With path "apps" and module "crm" this gives "apps/crm/logic.xml"; when the
                // module entry has no path it gives "crm/logic.xml".
                String logicUrl = modulePath == null ? module + "/logic.xml" : modulePath + "/" + module + "/logic.xml";
                String sqlUrl = modulePath == null ? module + "/sql.xml" : modulePath + "/" + module + "/sql.xml";
                GrammarErrorNums += checkLogicGrammar(module, logicUrl);
                GrammarErrorSQLNums += checkSqlResource(module, sqlUrl);
            }
            // Logic and SQL failures are tallied separately, so the message can list one line for
            // each kind that failed.
            boolean throwError = false;
            String msg = "检查结果：";
            if (GrammarErrorNums > 0) {
                throwError = true;
                msg += "\n * >>> Logic强制检查未通过，共有" + GrammarErrorNums + "项错误";
            }
            if (GrammarErrorSQLNums > 0) {
                throwError = true;
                msg += "\n * >>> SQL强制检查未通过，共有" + GrammarErrorSQLNums + "项错误";
            }
            if (throwError) {
                String errorWelcome = "/***\n" +
                        " * _ooOoo_\n" +
                        " * o8888888o\n" +
                        " * 88\" . \"88\n" +
                        " * (| -_- |)\n" +
                        " *  O\\ = /O\n" +
                        " * ___/`---'\\____\n" +
                        " * .   ' \\\\| |// `.\n" +
                        " * / \\\\||| : |||// \\\n" +
                        " * / _||||| -:- |||||- \\\n" +
                        " * | | \\\\\\ - /// | |\n" +
                        " * | \\_| ''\\---/'' | |\n" +
                        " * \\ .-\\__ `-` ___/-. /\n" +
                        " * ___`. .' /--.--\\ `. . __\n" +
                        " * .\"\" '< `.___\\_<|>_/___.' >'\"\".\n" +
                        " * | | : `- \\`.;`\\ _ /`;.`/ - ` : | |\n" +
                        " * \\ \\ `-. \\_ __\\ /__ _/ .-` / /\n" +
                        " * ======`-.____`-.___\\_____/___.-`____.-'======\n" +
                        " * `=---='\n" +
                        " * .............................................\n" +
                        " * 佛曰：bug泛滥，我已瘫痪！\n";
                // The quote is appended to msg, so it also appears inside the error banner built
                // on the next line.
                msg += "\n * >>> 至理名言：" + sentence[CommonTools.getRandomNumber(0, sentence.length - 1)];
                errorWelcome += "\n * " + msg + "\n";
                LOGGER.error(errorWelcome);
                // The error list is numbered from 0, and it mixes messages from both checkers in
                // the order they were recorded.
                for (int i = 0; i < ERROR_ARRAY.size(); i++) {
                    LOGGER.error(" * " + i + ". " + ERROR_ARRAY.get(i));
                }
                LOGGER.error("==================资源强制检查完成==================\n");
                // 暂停一下，确保都输出，再继续
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt is wrapped unchecked, so start-up still aborts, just without
                    // the ServiceException message.
                    throw new RuntimeException(e);
                }
                // Because checkAll runs as @PostConstruct, this exception fails creation of the
                // bean and so stops the application context in DEV.
                throw new ServiceException("Logic或SQL强制检查未通过，程序已强制中止，请查看错误详情");
            } else {
                String successWelcome = "/***\n" +
                        " *                    _ooOoo_\n" +
                        " *                   o8888888o\n" +
                        " *                   88\" . \"88\n" +
                        " *                   (| -_- |)\n" +
                        " *                    O\\ = /O\n" +
                        " *                ____/`---'\\____\n" +
                        " *              .   ' \\\\| |// `.\n" +
                        " *               / \\\\||| : |||// \\\n" +
                        " *             / _||||| -:- |||||- \\\n" +
                        " *               | | \\\\\\ - /// | |\n" +
                        " *             | \\_| ''\\---/'' | |\n" +
                        " *              \\ .-\\__ `-` ___/-. /\n" +
                        " *           ___`. .' /--.--\\ `. . __\n" +
                        " *        .\"\" '< `.___\\_<|>_/___.' >'\"\".\n" +
                        " *       | | : `- \\`.;`\\ _ /`;.`/ - ` : | |\n" +
                        " *         \\ \\ `-. \\_ __\\ /__ _/ .-` / /\n" +
                        " * ======`-.____`-.___\\_____/___.-`____.-'======\n" +
                        " *                    `=---='\n" +
                        " *\n" +
                        " * .............................................\n" +
                        " *          佛祖保佑             永无BUG\n" +
                        " */";
                LOGGER.info(successWelcome);
                LOGGER.info("小提示：" + prompt[CommonTools.getRandomNumber(0, prompt.length - 1)]);
            }
        } else {
            // 非开发环境跳过资源检查
            LOGGER.info("==================跳过资源检查==================");
        }
    }

    /**
     * 检查sql资源是否存在
     *
     * @param module 模块名
     * @param sqlUrl sql.xml链接
     * @return 错误个数
     */
    private int checkSqlResource(String module, String sqlUrl) {
        // Each counter is an AtomicInteger because lambdas may only capture effectively final
        // locals, and the counts must be changed inside them.
        AtomicInteger errorNums = new AtomicInteger();
        // The count is read from errorNums after getStream returns, so it holds a value only if
        // the callback has run by then; if it never runs, the method returns 0.
        IOTools.getStream(sqlUrl, stream -> {
            Element root = loadDocument(stream);
            List<Element> sqls = root.elements("sql");
            LOGGER.info("检查【" + module + "】模块下Sql资源映射，共 " + sqls.size() + " 个...");
            // i starts at 1 so the progress label reads "(1/n)" for the first element.
            AtomicInteger i = new AtomicInteger(1);
            AtomicInteger success = new AtomicInteger(0);
            AtomicInteger error = new AtomicInteger(0);
            // 依次检查每个Sql
            sqls.forEach(it -> {
                // With 10 sql elements, the third one gets the label "(3/10)".
                String index = "(" + i + "/" + sqls.size() + ")";
                // Every sql element needs an alias attribute, because dom4j returns null for a
                // missing attribute and getValue would then throw.
                String alias = it.attribute("alias").getValue();
                AbstractResourceMapper.CommonResource<String> commonResource = sqlMapper.getValue(alias);
                String path = commonResource.getPath();
                // A null path means the mapper holds no source location for this alias, so the
                // entry counts as unconfigured rather than as a missing file.
                if (path == null) {
                    ERROR_ARRAY.add("Sql【" + alias + "】未配置" + index);
                    error.set(error.get() + 1);
                } else {
                    try {
                        // The loaded text is ignored; the call only proves the source exists, and
                        // any RuntimeException it throws counts as a missing file.
                        ResourceIndexer.getString(ResourceType.SQL, alias, path);
                        success.set(success.get() + 1);
                    } catch (RuntimeException e) {
                        ERROR_ARRAY.add("未找到Sql【" + alias + "】的源文件：" + path);
                        error.set(error.get() + 1);
                    }
                }
                i.set(i.get() + 1);
            });
            LOGGER.info("【" + module + "】模块语法检查完成，共 " + sqls.size() + "个,正确" + success.get() + " 个,错误 " + error.get() + " 个");
            // Each error is also in ERROR_ARRAY, so the returned count and the printed list match
            // for this module.
            errorNums.set(errorNums.get() + error.get());
        });
        return errorNums.get();
    }

    /**
     * Parses a stream with external general and parameter entities turned off and returns the root
     * element for the callers to scan.
     */
    private Element loadDocument(InputStream stream) {
        SAXReader reader = new SAXReader();
        // 禁止解析外部实体
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // If the parser rejects either feature, only the stack trace is printed and parsing
            // goes on without that setting.
            e.printStackTrace();
        }
        // If reading fails, the DocumentException is rethrown and the check stops with it as cause.
        try {
            return reader.read(stream).getRootElement();
        } catch (DocumentException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 检查logic语法
     *
     * @param module       模块名
     * @param logicUrl logic.xml链接
     * @return 错误个数
     */
    private int checkLogicGrammar(String module, String logicUrl) {
        AtomicInteger errorNums = new AtomicInteger();
        IOTools.getStream(logicUrl, stream -> {
            Element root = loadDocument(stream);
            // Only direct children named logic are checked; deeper elements are not visited.
            List<Element> logics = root.elements("logic");
            LOGGER.info("检查【" + module + "】模块下Logic语法，共 " + logics.size() + " 个...");
            AtomicInteger i = new AtomicInteger(1);
            AtomicInteger success = new AtomicInteger(0);
            AtomicInteger error = new AtomicInteger(0);
            // 依次检查每个Logic
            logics.forEach(it -> {
                String index = "(" + i + "/" + logics.size() + ")";
                String key = it.attribute("alias").getValue();
                // Unlike the SQL check, messages use the alias stored in the resolved resource,
                // not the raw attribute value.
                AbstractResourceMapper.CommonResource<String> commonResource = logicMapper.getValue(key);
                String alias = commonResource.getAlias();
                String path = commonResource.getPath();
                if (path == null) {
                    ERROR_ARRAY.add("Logic【" + alias + "】未配置" + index);
                    error.set(error.get() + 1);
                } else {
                    try {
                        // The outer catch treats any failure to load the source as a missing file.
                        String source = ResourceIndexer.getString(ResourceType.LOGIC, alias, path);
                        Program program = new Program(source);
                        try {
                            // Parse errors are caught here first, so they are reported as compile
                            // errors with the parser's message and do not reach the outer catch.
                            program.parse();
                            success.set(success.get() + 1);
                        } catch (RuntimeException e) {
                            ERROR_ARRAY.add("Logic【" + alias + "】编译错误：" + e.getMessage());
                            error.set(error.get() + 1);
                        }
                    } catch (RuntimeException e) {
                        ERROR_ARRAY.add("未找到Logic【" + alias + "】的源文件：" + path);
                        error.set(error.get() + 1);
                    }
                }
                i.set(i.get() + 1);
            });
            LOGGER.info("【" + module + "】模块语法检查完成，共 " + logics.size() + " 个,正确 " + success.get() + " 个,错误 " + error.get() + " 个");
            // As in the SQL check, this module's errors are added to the returned total.
            errorNums.set(errorNums.get() + error.get());
        });
        return errorNums.get();
    }

}
