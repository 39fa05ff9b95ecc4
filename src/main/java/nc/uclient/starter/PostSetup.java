/*
 * Prepares a client installation by pointing the client framework at a server and then asking its
 * class loader for a fixed list of class files and property files. main may send standard output
 * to postSetup.log, then runs doJob and closes the log. doJob reads the server URL and client
 * location from system properties and installs an SSL socket factory for https. It then derives
 * the local code base, configures ServiceConfig and the package cache, and hands one of the two
 * path lists to loadResources. The uclient.isIUFO property picks the list, and the uclient
 * property decides whether the time limit in loadResources applies.
 */
package nc.uclient.starter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import nc.bs.framework.ServiceConfig;
import nc.bs.framework.codesync.client.LocalPackageVIDCache;
import nc.bs.framework.codesync.client.NCClassLoader;
import nc.ui.sm.login.ClientInstallDirectory;

public class PostSetup {

	/**
	 * Default list of slash-separated resource paths, used when uclient.isIUFO is not "true".
	 * Entries ending in ".class" are class files and the rest are properties or other files. With
	 * classResolve false, every entry is only looked up with getResource, whatever its kind. Order
	 * matters under the time limit, since entries after the cutoff are never requested.
	 */
	public static final String[] res = { "nc/vo/jcom/io/fileparse/IntellijFileReaderPool.class"
			 , "org/apache/commons/lang/exception/NestableRuntimeException.class"
			 ,"nc/bs/framework/execute/commonj/impl/ExecutorManagerCommonjImpl.class"
			 ,"org/hsqldb/util/RefCapablePropertyResourceBundle.class"
			 ,"org/jgraph/plaf/basic/BasicGraphDropTargetListener.class"
			 ,"nc/vo/logging/patterns/DefaultLogAttributeProvider.class"
			 ,"org/apache/log4j/lf5/viewer/categoryexplorer/CategoryExplorerLogRecordFilter.class"
			 ,"nc/vo/cache/ext/ElementCacheVersionMonitorFactory.class"
			 ,"nc/ui/hr/frame/util/collection/CollectionUtil.class"
			 ,"com/ufsoft/iufo/fmtplugin/formula/IllegalParamsException.class"
			 ,"nc/bs/uif2/psnaccbank/validation/PsnaccbankAccountCodeUniqueValidator.class"
			 ,"nc/itf/uap/bd/DefaultSettlecenterCacheDataProvider.class"
			 ,"nc/vo/uapbd/netbanktemplet/NetbankTempletBDObjectAdapterFactory.class"
			 ,"nc/vo/uap/busibean/exception/BusiBeanRuntimeException.class"
			 ,"nc/vo/dbcache/loader/CommonDocUpdateLoadResponse.class"
			 ,"nc/jdbc/framework/crossdb/nativejdbc/WebSphereNativeJdbcExtractor.class"
			 ,"nc/ui/pub/beans/constenum/AbstractConstEnumFactory.class"
			 ,"nc/md/persist/designer/converter/TransactionKindConverter.class"
			 ,"nc/vo/wfengine/core/serializer/ElementRequiredException.class"
			 ,"nc/bs/pub/pa/html/FormattedAlertMessageTester.class"
			 ,"nc/vo/uap/scheduler/SchedulerException.class"
			 ,"nc/bs/pub/filesystem/update/UploadFileSystemUpdate.class"
			 ,"nc/vo/uap/rbac/userpassword/PasswordSecurityLevelFinder.class"
			 ,"nc/ui/gl/datacache/GlDesktopListenerImpl.class"
			 ,"nc/ui/hr/comp/corpcnt/action/CorpContrastDefaultCntAction.class"
			 ,"nc/tb/util/ui/TbDesktopListenerImpl.class"
			 ,"nc/ui/pub/beans/textfield/IUITextFieldNegativeNumShowType.class"
			 ,"nc/ui/bd/ref/busi/CalBodyMultiCorpDefaultRefModel.class"
			 ,"nc/ui/dbcache/gui/RefreshAndPartialDownloadCorpData.class"
			 ,"nc/vo/ml/restreestructure/LangClassNode.class"
			 ,"nc/ui/wfengine/designer/editors/MailPrintTempletPropertyEditor.class"
			 ,"nc/ui/uap/rbac/editor/listtree/AbstractListTreeEditorController.class"
			 ,"nc/ui/pub/filesystem/treetable/AbstractTreeTableModel.class"
			 ,"org/apache/xml/dtm/ref/dom2dtm/DOM2DTMdefaultNamespaceDeclarationNode.class"
			 ,"org/apache/xerces/impl/xs/traversers/XSDAbstractIDConstraintTraverser.class"
			 ,"nc/bs/framework/codesync/client/LocalPackageVIDCache.class"
			 ,"lang/simpchn/fidap/aim_dapinsubjclassec.properties"
			 ,"lang/simpchn/36220525/36220525res.properties"
			 ,"lang/simpchn/ccinterface/ccinterfaceres.properties"
			 ,"lang/simpchn/prealerttype/prealerttyperes.properties"
			 ,"lang/simpchn/3006301001/3006301001res.properties"
			 ,"lang/simpchn/businessbill/businessbill_v55res.properties"
			 ,"lang/simpchn/sysinit/valuelist_uap4020.properties"
			 ,"lang/simpchn/sysinit/valuelist_uap4014.properties"
			 ,"lang/simpchn/cubasdoc/cubasdocres.properties"
			 ,"lang/simpchn/funcode/G001.properties"
			 ,"lang/simpchn/common/2011_v55_templet_res.properties"
			 ,"lang/simpchn/prealerttype/emdefaultres.properties"
			 ,"lang/simpchn/importcategory/importcategoryres.properties"
			 ,"lang/simpchn/3620private57/3620private57res.properties"
			 ,"lang/simpchn/sysinit/valuelist_3670.properties"
			 ,"lang/simpchn/sysinit/initname1014_57.properties"
			 ,"lang/simpchn/361860105010/361860105010res.properties"
			 ,"lang/simpchn/ftsprivatecommn/ftsprivatecommnres.properties"
			 ,"lang/simpchn/36800101/36800101res.properties"
			 ,"lang/simpchn/20021505.unloaded/20021505res.properties.txt.unloaded"
			 ,"lang/simpchn/nc_hr_bm_pub/nc_hr_bm_pubres.properties"
			 ,"lang/simpchn/sysinit/valuelist_uap6023.properties"
			 ,"lang/simpchn/hrcpcommon/hrcpcommonres.properties"
			 ,"lang/simpchn/funcode/6060.properties"
			 ,"lang/simpchn/nc_bs_hrsm_alert/nc_bs_hrsm_hi_alertres.properties"
			 ,"lang/simpchn/sysinit/valuelist_uap6009.properties"
			 ,"lang/simpchn/nc_hr_para/lb_parpres.properties"
			 ,"lang/simpchn/60900101/60900101res.properties"
			 ,"lang/simpchn/60030107/60030107res.properties"
			 ,"lang/simpchn/60230101/60230101res.properties"
			 ,"lang/simpchn/nc_hr_para/pm_parpres.properties"
			 ,"lang/simpchn/nc_hr_ddc_userdefine/nc_hr_ddc_userdefineres.properties"
			 ,"lang/simpchn/60190001/60190001res.properties"
			 ,"lang/simpchn/nc_hr_iufo_func/nc_hr_iufo_funcres.properties"
			 ,"lang/simpchn/hrss_navigate/hrss_navigateres.properties"
			 ,"lang/simpchn/6017010103/6017010103res.properties"
			 ,"lang/simpchn/6021132201/6021132201res.properties"
			 ,"lang/simpchn/hr_bs_hrsm_alert/hr_bs_hrsm_alertres.properties"
			 ,"lang/simpchn/nc_hr_wa_alert/nc_hr_wa_alertres.properties"
			 ,"lang/simpchn/sysinit/valuelist_uap2014.properties"
			 ,"lang/simpchn/generalbillclientui/generalbillclientuires.properties"
			 ,"lang/simpchn/36210140/36210140res.properties"
			 ,"lang/simpchn/pub_billaction/actionnote.properties"
			 ,"lang/simpchn/sysinit/valuelist_uap4003.properties"
			 ,"lang/simpchn/prealerttype/ebankprealerttyperes.properties"
			 ,"lang/simpchn/exceltranslate/exceltranslateres.properties"
			 ,"lang/simpchn/40040502070201/40040502070201res.properties"
			 ,"lang/simpchn/funcode/C120.properties"
			 ,"lang/simpchn/sysinit/valuelist_uapC0.properties"
			 ,"lang/simpchn/dapsystem/4090.properties"
			 ,"lang/simpchn/pub_billstateactionconfig/SC.properties"
			 ,"lang/simpchn/nc_scm_smart/nc_scm_smartres.properties"
			 ,"lang/simpchn/sysinit/valuelist_uap3611.properties"
			 ,"lang/simpchn/40270301/40270301res.properties"
			 ,"lang/simpchn/sysinit/valuelist_uap4030.properties"
			 ,"lang/simpchn/sysinit/valuelist_uap4034.properties"
			 ,"lang/simpchn/bd_defused/objname_so4.properties"
			 ,"lang/simpchn/pub_billactiongroup/400630.properties"
			 ,"lang/simpchn/scmsocredit/SCMSOCreditres.properties"
			 ,"lang/simpchn/socoopwithinit/socoopwithinitres.properties"
			 ,"lang/simpchn/funcode/C110.properties"
			 ,"lang/simpchn/tamcode112/tamcode112res.properties"
			 ,"lang/simpchn/funcode/C140.properties"
			 ,"lang/simpchn/sysinit/valuelist_uap3002.properties"
			 ,"lang/simpchn/sysinit/valuelist_uap4009.properties"
			 ,"lang/simpchn/sysinit/groupname4025.properties"
			 ,"lang/simpchn/uffactory_hyeaa/uffactory_hyeaamulres.properties"
			 ,"lang/simpchn/uapde_pfxx/uapde_pfxxres.properties"
			 ,"lang/simpchn/10221803/10221803res.properties"
			 ,"lang/simpchn/portal/IntranetMessagePortlet.properties"
			 ,"lang/simpchn/10220102/10220102res.properties"
			 ,"lang/simpchn/funcode/C1.properties"
			 ,"lang/simpchn/4005vrmpub/4005vrmpubres.properties"
			 ,"lang/simpchn/billtype/E010.properties"
		};

	
	/**
	 * Alternative list, used when uclient.isIUFO is "true" with case ignored; it shares some
	 * entries with res and adds others of its own.
	 */
	static final String[] resIUFO=	{"nc/vo/jcom/io/fileparse/IntellijFileReaderPool.class"
			 ,"com/borland/dbswing/plaf/windows/WindowsJdbTableRowHeaderUI.class"
			 ,"net/sf/cglib/transform/impl/AbstractInterceptFieldCallback.class"
			 ,"net/sf/cglib/transform/impl/AbstractInterceptFieldCallback.class"
			 ,"org/apache/commons/io/input/ClassLoaderObjectInputStream.class"
			 ,"nc/bs/framework/execute/commonj/impl/ExecutorManagerCommonjImpl.class"
			 ,"org/pellero/convert/StackTraceElementConverter.class"
			 ,"com/sun/java/swing/SwingUtilities2.class"
			 ,"org/jfree/chart/imagemap/DynamicDriveToolTipTagFragmentGenerator.class"
			 ,"nc/vo/logging/patterns/DefaultLogAttributeProvider.class"
			 ,"org/apache/log4j/lf5/viewer/categoryexplorer/CategoryExplorerLogRecordFilter.class"
			 ,"nc/vo/dap/subjclass01/InsubjclassfactorVOMappingMeta.class"
			 ,"nc/vo/arap/workflow/config/AbstractXmlConfigurationProvider.class"
			 ,"nc/vo/hi/pub/HRCircularlyAccessibleValueObject.class"
			 ,"nc/ui/hr/iufo/func/function/AvgPsnCountByMonthByCurLoginDate.class"
			 ,"nc/pub/iufo/cache/base/proxy/AppletCacheInvokeMonitor.class"
			 ,"com/ufsoft/iufo/fmtplugin/service/base/ReportMemoryCreateSrv.class"
			 ,"com/ufida/report/chart/property/IntervalCategoryDatasetProperty.class"
			 ,"com/ufsoft/iufo/fmtplugin/rounddigitarea/RoundDigitAreaModelListener.class"
			 ,"com/ufsoft/report/sysplugin/print/HeaderFooterSegmentModel.class"
			 ,"com/ufsoft/iufo/fmtplugin/dataprocess/extend/GroupAreaBrokenOperator.class"
			 ,"com/ufida/web/comp/tree/IWebTreeModel.class"
			 ,"com/ufida/web/comp/excel/WebExcelColumnHeader.class"
			 ,"nc/itf/uap/bd/DefaultSettlecenterCacheDataProvider.class"
			 ,"com/ufsoft/iufo/i18n/dev/StringResourceBundle_en_US.class"
			 ,"nc/vo/pub/ddc/exception/DDCBusinessRuntimeException.class"
			 ,"com/ufida/dataset/exception/ConvertConditionTypeException.class"
			 ,"nc/jdbc/framework/crossdb/nativejdbc/WebSphereNativeJdbcExtractor.class"
			 ,"nc/ui/pub/beans/constenum/AbstractConstEnumFactory.class"
			 ,"nc/vo/pub/dsmanager/validator/ParameterCaptureExistsValidator2.class"
			 ,"nc/bs/pub/filesystem/update/UploadFileSystemUpdate.class"
			 ,"nc/vo/uap/rbac/userpassword/PasswordSecurityLevelFinder.class"
			 ,"nc/ui/iuforeport/businessquery/QueryBrowseDlg_HR.class"
			 ,"nc/ui/iufo/applet/AppletContainer.class"
			 ,"com/ufida/report/adhoc/applet/AdhocCellsPaneUIMouseActionHandler.class"
			 ,"com/ufsoft/iufo/inputplugin/biz/formulatrace/FormulaParsedTMColTraceData.class"
			 ,"com/ufsoft/report/checkbox/PropagatePreservingUncheckTreeCheckingMode.class"
			 ,"nc/ui/pub/beans/textfield/IUITextFieldNegativeNumShowType.class"
			 ,"com/ufida/zior/docking/plaf/resources/border/SquareBevelBorderResource.class"
			 ,"nc/vo/ml/restreestructure/LangClassNode.class"
			 ,"nc/ui/pub/filesystem/treetable/AbstractTreeTableModel.class"
			 ,"org/apache/xerces/impl/xs/traversers/XSDAbstractIDConstraintTraverser.class"
			 ,"lang/simpchn/fidap/aim_dapinsubjclassec.properties"
			 ,"lang/simpchn/prealerttype/prealerttyperes.properties"
			 ,"lang/simpchn/3006301001/3006301001res.properties"
			 ,"lang/simpchn/businessbill/businessbill_v55res.properties"
			 ,"lang/simpchn/sysinit/valuelist_uap4014.properties"
			 ,"lang/simpchn/common/2011_v55_templet_res.properties"
			 ,"lang/simpchn/prealerttype/emdefaultres.properties"
			 ,"lang/simpchn/importcategory/importcategoryres.properties"
			 ,"lang/simpchn/3620private57/3620private57res.properties"
			 ,"lang/simpchn/sysinit/valuelist_3670.properties"
			 ,"lang/simpchn/sysinit/initname1014_57.properties"
			 ,"lang/simpchn/ftsprivatecommn/ftsprivatecommnres.properties"
			 ,"lang/simpchn/20021505.unloaded/20021505res.properties.txt.unloaded"
			 ,"lang/simpchn/nc_bs_hrsm_alert/nc_bs_hrsm_hi_alertres.properties"
			 ,"lang/simpchn/6021132201/6021132201res.properties"
			 ,"lang/simpchn/hr_bs_hrsm_alert/hr_bs_hrsm_alertres.properties"
			 ,"lang/simpchn/nc_hr_wa_alert/nc_hr_wa_alertres.properties"
			 ,"lang/simpchn/sysinit/valuelist_uap2014.properties"
			 ,"lang/simpchn/40040502070201/40040502070201res.properties"
			 ,"lang/simpchn/pub_billstateactionconfig/SC.properties"
			 ,"lang/simpchn/nc_scm_smart/nc_scm_smartres.properties"
			 ,"lang/simpchn/socoopwithinit/socoopwithinitres.properties"
			 ,"lang/simpchn/tamcode112/tamcode112res.properties"
			 ,"lang/simpchn/uffactory_hyeaa/uffactory_hyeaamulres.properties"
			 ,"lang/simpchn/iufo/StringResource_zh_CN.properties"
		};


	/**
	 * Entry point: exits with status 1 if doJob throws anything, and otherwise returns normally
	 * after closing the log.
	 */
	public static void main(String[] args)
	{

		/* redirect stdout to postSetup.log unless the console is requested */
		boolean useConsole = "true".equalsIgnoreCase(System
				.getProperty("uclient.useConsole"));
		File f = null;
		 
		// The file is created relative to the working directory and truncated on each run, because
		// FileOutputStream opens it without append.
		f = new File("postSetup.log");
			FileOutputStream fout=null;
			PrintStream ps = null;
			if (!useConsole)
				try {
				 fout = new FileOutputStream(f);
					ps = new PrintStream(fout);
					System.setOut(ps);
				} catch (FileNotFoundException e1) {
				}
				 

		/* do the job */
		try
		{
			doJob(args);
		} catch (Throwable t)
		{
			// printStackTrace writes to System.err, which is never redirected, so the trace
			// reaches the console rather than postSetup.log. exit(1) then ends the JVM before the
			// close block runs.
			t.printStackTrace();
			System.exit(1);
		}

		/* close the file */

		if (ps != null)
		{
			ps.flush();
			ps.close();
			try
			{
				fout.close();
			} catch (IOException e)
			{
			}
		}

	}

	/**
	 * Does work only when there are no arguments or the first one is "setup"; any other first
	 * argument returns at once. Without -Dnc.url, it prints the usage text to standard output (the
	 * log file if redirected) and returns normally, so main ends without error.
	 */
	private static void doJob(String[] args) throws Exception
	{
		if (args.length == 0 || "setup".equals(args[0]))
		{
			String baseUrl = System.getProperty("nc.url");
			if (isEmpty(baseUrl))
			{
				System.out.println("Usage: PostSetup [setup]");
				System.out
						.println("  Syetm Setting: -Dnc.url=<nc_url> [-Dnc.client.location<nc_client_home>] [-Duclient=true]");
				return;
			}
			// A non-empty nc.client.location replaces user.home for the rest of the process, so
			// every later read of user.home in this JVM sees the client location instead.
			String clientHome = System.getProperty("nc.client.location");
			if (!isEmpty(clientHome))
			{
				System.setProperty("user.home", clientHome);
			}
			System.setProperty("nc.runMode", "product");
			URL url = new URL(baseUrl);
			// For https servers, the socket factory is installed before the package cache or class
			// loader below make any connection.
			if ("https".equals(url.getProtocol()))
			{
				trustAll();
			}
			String port=url.getPort() == -1 ? (url.getProtocol()
					.equalsIgnoreCase("https") ? "443" : "80"):url.getPort()+"";
			
			String  strCodeBase = ClientInstallDirectory.initNCCodeBase(url.getHost(), "",
					port);
			
			// The file base is the code base plus "CODE", with a "/" added only when missing.
			// Example: "/x/base" and "/x/base/" both become "/x/base/CODE".
			String fileBase = strCodeBase;
			if (!fileBase.endsWith("/"))
			{
				fileBase += "/";
			}
			fileBase += "CODE";
			ServiceConfig.setFileBase(fileBase);
			ServiceConfig.setBaseHttpURL(baseUrl);
			// The package cache is initialised from the CodeSynServlet path under the server URL,
			// after the file base and base URL have been set.
			LocalPackageVIDCache.getInstance().initPackageVIDCache(
					baseUrl + "/CodeSynServlet");

			ServiceConfig.setBaseHttpURL(baseUrl);
			NCClassLoader pvc = NCClassLoader.getNCClassLoader();
			// Unlike uclient, this property is compared with case ignored. Both branches pass
			// classResolve false, so entries are only looked up as resources and no class is
			// explicitly loaded.
			boolean isIUFO = "true".equalsIgnoreCase(System.getProperty("uclient.isIUFO"));
			if(isIUFO){
				loadResources(pvc, resIUFO, false);
			}else{
				loadResources(pvc, res, false);
			
			}
		}
		
		
	}

	/**
	 * True for null or "", false for anything else, including a string of only spaces.
	 */
	public static boolean isEmpty(String str)
	{
		return str == null || str.length() == 0;
	}

	/**
	 * Builds an SSL context from the platform default trust managers; init with a null KeyStore
	 * uses the default trust store. It then installs that context's socket factory as the default
	 * for every HttpsURLConnection opened later in this JVM.
	 */
	public static void trustAll() throws Exception
	{
		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);

		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, tmf.getTrustManagers(), new SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}

	/**
	 * Milliseconds allowed for one whole loadResources call, when the uclient property is "true".
	 */
	public static final long timeout = 300000L; //5分

	/**
	 * Asks the loader for each entry in order and discards the results, so the calls are made only
	 * for their effect on the loader. With classResolve true, names ending in ".class" become
	 * binary names and are loaded, ignoring any Throwable; other names go to getResource.
	 */
	public static void loadResources(ClassLoader loader, String[] res,
			boolean classResolve)
	{
		// Exact, case-sensitive match, so "TRUE" leaves the loop unbounded. The clock starts once
		// before the loop, so the limit covers the whole list, not each entry.
		boolean needTimeout = "true".equals(System.getProperty("uclient"));
		long now = System.currentTimeMillis();
		if (classResolve)
		{
			for (int i = 0; i < res.length; i++)
			{
				String n = res[i];
				if (n.endsWith(".class"))
				{
					// Example: "org/hsqldb/util/RefCapablePropertyResourceBundle.class" becomes
					// "org.hsqldb.util.RefCapablePropertyResourceBundle".
					n = n.substring(0, n.length() - ".class".length());
					n = n.replaceAll("/", ".");
					try{
						// Failures, including Errors such as NoClassDefFoundError, are swallowed,
						// so one bad entry does not stop the rest.
						loader.loadClass(n);
					}catch(Throwable t)
					{
						//Do nothing
					}
				}
				else
				{
					loader.getResource(res[i]);
				}
				// Checked after each entry, so the entry in progress when the limit passes is
				// always completed. Example: if the 40th request ends 300001 ms after the start,
				// the loop stops and the 41st onward are skipped.
				if (needTimeout && System.currentTimeMillis() - now > timeout)
				{
					break;
				}
			}
		}
		else
		{
			for (int i = 0; i < res.length; i++)
			{
				loader.getResource(res[i]);
				// Same cutoff as in the class-resolving loop, applied after each getResource call.
				if (needTimeout && System.currentTimeMillis() - now > timeout)
				{
					break;
				}
			}
		}
	}
	
}
