/*
 * Reads service definitions from one or more classpath XML files and indexes each service code and
 * version as a ServiceInvokeInfo whose implementation and interface methods are resolved by
 * reflection. doStart fills two maps: one keyed by exact version, and one keyed by major number
 * that keeps the highest minor version seen. lookup tries the exact key first and then the
 * major-number entry. lookupAll and toUrls expose the exact-version map, so they only see services
 * after doStart has run.
 */
package com.ai.aif.csf.module.discover;

import com.ai.aif.csf.common.category.Category;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.common.utils.DataType;
import com.ai.aif.csf.common.utils.StringUtils;
import com.ai.aif.csf.config.server.discover.CfgCsfConfigDiscover;
import com.ai.aif.csf.configure.annotation.XDescription;
import com.ai.aif.csf.configure.annotation.XModuleConfig;
import com.ai.aif.csf.module.discover.bean.CsfSysControlImpl;
import com.ai.aif.csf.module.discover.config.CsfConfigDiscoverModuleAutoConfig;
import com.ai.aif.csf.module.discover.helper.ServiceUrlHelper;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi;
import com.ai.aif.csf.zookeeper.client.URL;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XModuleConfig(CsfConfigDiscoverModuleAutoConfig.class)
@XDescription("服务自动发现注册")
public class CsfConfigInvokerDiscover implements InvokerDiscoverApi {
	private static final transient Logger LOG = LoggerFactory.getLogger(CsfConfigInvokerDiscover.class);
	private CfgCsfConfigDiscover cfg;
	/**
	 * Key is serviceCode + "_" + major number, e.g. "S_1" for versions "1.2" and "1.10" holds the
	 * "1.10" entry.
	 */
	private final Map<String, ServiceInvokeInfo> jvmInvokerServiceCodeCache = new ConcurrentHashMap<String, ServiceInvokeInfo>();
	/**
	 * Key is serviceCode + "_" + full version, e.g. "S_1.2"; a repeated code and version
	 * overwrites the earlier entry.
	 */
	private final Map<String, ServiceInvokeInfo> jvmInvokerVersionCache = new ConcurrentHashMap<String, ServiceInvokeInfo>();

	public CsfConfigInvokerDiscover(CfgCsfConfigDiscover cfg) {
		this.cfg = cfg;
	}

	@Override
	public ServiceInvokeInfo lookup(String serviceCode, String version) throws CsfException {
		//根据serviceCode+version精准查询
		ServiceInvokeInfo serviceinfo = jvmInvokerVersionCache.get(serviceCode + "_" + version);
		if (serviceinfo != null) {
			LOG.debug("精准版本匹配：servicecode" + serviceCode + ",version:" + version);
			return serviceinfo;
		} else {// 按主版本号去找可用

			// Falls back to the highest loaded version sharing the major number, the text before
			// the first "." (the whole version when it has none).
			String prefix = StringUtils.substringBefore(version, ".");
			serviceinfo = jvmInvokerServiceCodeCache.get(serviceCode + "_" + prefix);
			if (serviceinfo != null) {
				LOG.debug("多版本模式匹配：servicecode" + serviceCode + ",version:" + serviceinfo.version);
				return serviceinfo;
			} else {
				// Null when neither the exact version nor any version with the same major number
				// was loaded.
				return null;
			}
		}
	}

	@Override
	public Map<String, ServiceInvokeInfo> lookupAll() throws CsfException {
		// Returns the live map itself, so callers see later additions and any change they make
		// reaches this discoverer.
		return jvmInvokerVersionCache;
	}

	@Override
	public List<AuthBean> lookAuth(String serviceCode, String version) throws CsfException {
		return null;
	}

	@Override
	public DegradeValue lookDegrade(String serviceCode, String version) throws CsfException {
		return null;
	}

	@Override
	public SysControl lookSysContrl(String serviceCode, String version) throws CsfException {
		return new CsfSysControlImpl(serviceCode);
	}

	@Override
	public ServiceMetaXml lookMeta(String serviceCode) throws CsfException {
		return null;
	}

	@Override
	public List<URL> toUrls() throws CsfException {
		return ServiceUrlHelper.toUrls(jvmInvokerVersionCache);
	}

	@SuppressWarnings("unchecked")
	public void doStart() throws Exception {
		String path = cfg.path();
		// Several files are separated by ";", e.g. "a.xml;b.xml"; each one is read independently.
		String[] paths = path.split(";");
		// 读 XML 文件
		for (String p : paths) {
			SAXReader reader = new SAXReader();

			InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(p);
			// A missing resource is logged and skipped, so the remaining files still load.
			if (in == null) {
				LOG.error("can not find file :" + p);
				continue;
			}

			Document doc;
			// The stream is closed even when parsing fails, but a parse exception is not caught
			// here and ends doStart, leaving later files unread.
			try {
				doc = reader.read(in);
			} finally {
				in.close();
			}
			// 查询所有serviceCode节点
			List<Node> nodes = doc.selectNodes("/services/service/serviceCode");
			for (Node node : nodes) {
				// Each serviceCode element is handled on its own; a failure is logged and the next
				// element still loads, while versions of the failing element indexed before the
				// error stay cached.
				try {
					Element e = (Element) node;
					buildServiceInvokeInfo(e);
				} catch (Exception e) {
					LOG.error(e.getMessage(), e);
				}
			}
		}

	}

	@SuppressWarnings("unchecked")
	private void buildServiceInvokeInfo(Element e) throws Exception {
		// Module code, interface and implementation come from the enclosing service element; code,
		// extendType and template tag come from the serviceCode element itself.
		Element parentNode = e.getParent();
		String mCode = parentNode.attributeValue("mCode");
		String interfaceName = parentNode.attributeValue("interface");
		String impl = parentNode.attributeValue("implClass");
		String servicecode = e.attributeValue("code");
		String serviceType = e.attributeValue("extendType");
		String relatedTemplateTag = e.attributeValue("relatedTemplateTag");
		String serviceMethod = "";

		// For extendType "2" the method name is the text after the last "_", e.g. "ORD_query"
		// gives "query"; a code with no "_" is used whole.
		if ("2".equals(serviceType)) {
			serviceMethod = servicecode.substring(servicecode.lastIndexOf("_") + 1);
		} else {
			serviceMethod = "executeProcess";
		}
		List<Node> versionNodes = e.elements("version");
		// Every version child produces its own ServiceInvokeInfo sharing the same classes and
		// method name.
		for (Node versionNode : versionNodes) {
			Element versionEle = (Element) versionNode;
			String version = versionEle.attributeValue("value");
			Element inParamNode = (Element) versionEle.selectSingleNode("inparam");

			List<Element> paramNodes = inParamNode.elements("param");
			int i = 0;
			// Both arrays follow document order of the param elements, and that order is the
			// parameter signature used for method lookup below.
			ParamMetaData[] metas = new ParamMetaData[paramNodes.size()];
			@SuppressWarnings("rawtypes")
			Class[] parameterTypes = new Class[paramNodes.size()];

			for (Element pNode : paramNodes) {
				String paramKey = pNode.attributeValue("name");
				String paramType = pNode.attributeValue("type");
				String paramDesc = pNode.attributeValue("desc");
				String isNull = pNode.attributeValue("isNull");

				metas[i] = new ParamMetaData();
				metas[i].paramKey = paramKey;
				metas[i].paramClass = DataType.getJavaClass(paramType);
				metas[i].paramType = Category.ParamType.IN;
				metas[i].paramIndex = i;
				// Nulls are allowed only for "Y" or "true" in any case; a missing attribute or any
				// other value forbids them.
				if ("Y".equalsIgnoreCase(isNull) || "true".equalsIgnoreCase(isNull))
					metas[i].nullPermitted = true;
				else
					metas[i].nullPermitted = false;
				parameterTypes[i] = metas[i].paramClass;
				i++;
			}
			Element returnNode = (Element) versionEle.selectSingleNode("return");

			String returnType = "";
			if (returnNode != null) {
				returnType = returnNode.attributeValue("type");
			}

			ServiceInvokeInfo invokeInfo = new ServiceInvokeInfo();
			invokeInfo.serviceCode = servicecode;
			invokeInfo.ownerCode = mCode;
			// centerCode is the text after the last "_" of mCode, e.g. "M_CRM" gives "CRM".
			invokeInfo.centerCode = mCode.substring(mCode.lastIndexOf("_") + 1);
			// A class that cannot be loaded throws here and the whole serviceCode element is
			// reported through the catch in doStart.
			invokeInfo.implClass = Class.forName(impl);
			invokeInfo.interfaceClass = Class.forName(interfaceName);

			invokeInfo.serviceExtendType = serviceType;
			if ("1".equals(invokeInfo.serviceExtendType)) {
				// getDeclaredMethod matches only methods declared directly on that class with
				// exactly these parameter types; inherited or differently typed methods raise
				// NoSuchMethodException.
				invokeInfo.implMethod = invokeInfo.implClass.getDeclaredMethod("executeProcess", parameterTypes);
				invokeInfo.method = invokeInfo.interfaceClass.getDeclaredMethod("executeProcess", parameterTypes);
			} else {
				invokeInfo.implMethod = invokeInfo.implClass.getDeclaredMethod(serviceMethod, parameterTypes);
				invokeInfo.method = invokeInfo.interfaceClass.getDeclaredMethod(serviceMethod, parameterTypes);
			}

			invokeInfo.serviceType = "1";
			invokeInfo.inParamMetaDatas = metas;
			invokeInfo.relatedTemplateTag = relatedTemplateTag;
			// With no return element or a "void" type, needReturn and returnType are left unset.
			if (!StringUtils.isEmpty(returnType) && !"void".equals(returnType)) {
				invokeInfo.needReturn = true;
				invokeInfo.returnType = returnType;
			}
			invokeInfo.beanKey = StringUtils.firstLower(invokeInfo.implClass.getSimpleName());
			invokeInfo.procotol = "socket";

			invokeInfo.version = version;
			// 找出prefix
			String prefix = version.substring(0, version.indexOf("."));
			// The major number is the text before the first "."; a version without a "." makes
			// substring throw, so that version is dropped through the catch in doStart.
			ServiceInvokeInfo oldinvokeInfo;
			if ((oldinvokeInfo = jvmInvokerServiceCodeCache.get(invokeInfo.serviceCode + "_" + prefix)) != null) {
				// 对比版本，如果新的版本高则替换，否则不替换
				String oldVersion = oldinvokeInfo.version;
				String newVersion = version;
				// The major numbers are equal, so the minor numbers compare as integers, e.g. "1.10"
				// replaces "1.9"; an equal or lower value keeps the entry already stored.
				if (Integer.parseInt(newVersion.substring(newVersion.indexOf(".") + 1)) > Integer
						.parseInt(oldVersion.substring(oldVersion.indexOf(".") + 1))) {
					jvmInvokerServiceCodeCache.put(invokeInfo.serviceCode + "_" + prefix, invokeInfo);
				}
			} else {
				// The first version seen for a major number is stored without comparison.
				jvmInvokerServiceCodeCache.put(invokeInfo.serviceCode + "_" + prefix, invokeInfo);
			}
			// The exact-version map is written for every version, whether or not the major-number
			// entry changed.
			jvmInvokerVersionCache.put(invokeInfo.serviceCode + "_" + invokeInfo.version, invokeInfo);
			LOG.debug("发现服务：" + invokeInfo);
		}
	}

}
