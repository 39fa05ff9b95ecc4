/*
 * Runs once after the client is installed to warm up the provisioning class loader against a
 * server address: it loads a fixed list of classes and requests a fixed list of property files, so
 * they have already been fetched before the client is first used. main optionally sends standard
 * output to a log file, then calls doJob. doJob reads JVM system properties, may install a default
 * HTTPS socket factory, and registers the code base and server URL with UserExit. It then picks
 * one of the two lists by product version and hands it to loadResources, which works through it in
 * order, optionally under a five-minute budget. The shared state is JVM-wide: system properties,
 * System.out and the HttpsURLConnection defaults. doJob sets these before it obtains the loader.
 */
package uclient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import nc.bs.framework.common.UserExit;
import nc.bs.framework.provision.ProvisionClassLoader;
import nc.sfbase.applet.NCApplet;

/**
 * Has only static members and is never instantiated by the code shown. The two public arrays are
 * the preload lists; res is chosen when uclient.productVersion is exactly "6.5", res6x in every
 * other case. Each array holds slash-separated class paths ending in ".class", followed by
 * ".properties" resource paths. The entries are processed strictly in array order. When the time
 * limit is active, the entries near the top are therefore the ones most likely to be reached.
 * Several paths, such as lang/simpchn/billcodepre/billcodepre.properties, occur more than once,
 * and each occurrence is requested again because nothing skips repeats.
 */
public class PostSetup {
	// 客户端安装后预加载的类和资源
	public final static String res[] = { 
				"nc/vo/pubapp/pattern/model/meta/entity/bill/IBillMeta.class",
	        "org/bouncycastle/asn1/smime/SMIMEEncryptionKeyPreferenceAttribute.class",
	        "com/borland/jbcl/layout/VerticalFlowLayoutBeanInfo.class",
	        "net/sf/cglib/transform/impl/AbstractInterceptFieldCallback.class",
	        "org/apache/commons/beanutils/locale/converters/SqlTimestampLocaleConverter.class",
	        "org/apache/commons/collections/collection/AbstractSerializableCollectionDecorator.class",
	        "org/apache/commons/lang/exception/NestableRuntimeException.class",
	        "org/apache/commons/logging/LogConfigurationException.class",
	        "com/dl/desktop/VerticalAlignDesktopPaneLayout.class",
	        "nc/bs/framework/rmi/bio/client/SpawnedSocketRemoteChannelPool.class",
	        "org/pellero/convert/StackTraceElementConverter.class",
	        "org/hsqldb/persist/PersistentStoreCollectionDatabase.class",
	        "nc/vo/logging/patterns/DefaultLogAttributeProvider.class",
	        "org/apache/log4j/lf5/viewer/categoryexplorer/CategoryExplorerLogRecordFilter.class",
	        "net/miginfocom/swing/SwingComponentWrapper.class",
	        "nc/bs/framework/security/token/cache/SecurityTokenCache.class",
	        "org/springframework/beans/factory/annotation/QualifierAnnotationAutowireCandidateResolver.class",
	        "org/springframework/core/type/classreading/AnnotationAttributesReadingVisitor.class",
	        "nc/uap/ws/gen/generator/PersistencerManager.class",
	        "org/codehaus/stax2/validation/XMLValidationSchemaFactory.class",
	        "org/apache/xerces/impl/xs/traversers/XSDAbstractIDConstraintTraverser.class",
	        "org/xmlpull/v1/XmlPullParserException.class",
	        "com/thoughtworks/xstream/converters/reflection/AbstractAttributedCharacterIteratorAttributeConverter.class",
	        "nc/ui/pub/smart/designer/provider/procedure/ProcedureProviderDesigner.class",
	        "com/ufida/zior/comp/checkbox/PropagatePreservingUncheckTreeCheckingMode.class",
	        "com/ufida/ba/image/thumbnail/BilinearProgressiveImageResizer.class",
	        "nc/pub/bap/descriptor/MemberDrillOrExpand2LevelDesc.class",
	        "nc/pub/smart/script/expression/operators/relational/GreaterThanEquals.class",
	        "com/ufida/zior/docking/plaf/resources/ColorResourceHandler.class",
	        "nc/pubitf/bd/accessor/AccessorVersionSensitiveTableFactory.class",
	        "nc/pub/attachment/config/DownloadAttachmentTestImp.class",
	        "nc/bs/bd/psn/psndoc/validator/PsndocPartTimeJobDeleteValidator.class",
	        "nc/itf/bcmanage/bs/IBCWithAdminManageService.class",
	        "nc/vo/bd/countryzone/CountryZoneVO.class",
	        "nc/itf/uap/sf/extend/ExtendWizardStepDataVO.class",
	        "nc/pub/billcode/predataproc/itf/IBillCodePreDataProc.class",
	        "nc/itf/bd/config/uniquerule/IBDUniqueruleValidatorFactory.class",
	        "nc/itf/uap/v63To65/update/IV65UpdateInfoService.class",
	        "nc/identityverify/itf/AbstractAfterVerifySuccessServer.class",
	        "nc/bs/aop/log/convert/AbstractAopObj2BusilogContextandLogMsg.class",
	        "nc/message/action/listener_and_event/SendPropTypeValueChangedListener.class",
	        "nc/bs/uif2/validation/DefaultValidationServiceFactory.class",
	        "nc/md/util/BizMDModelUtil.class",
	        "nc/vo/org/orgmodel/OrgRelationAttrVO.class",
	        "nc/itf/org/orgmodel/IOrgRelationTypeLeftTypeService.class",
	        "nc/bs/pub/para/update/BigOrgTypeAndSmallOrgTypeInfoVO.class",
	        "nc/itf/uap/rbac/datapermission/IDataPermissionInnerQueryService.class",
	        "nc/vo/uap/rbac/rule/orgrule/impl/auth/AuthOrgByBelongDepFatherRuleStrategy.class",
	        "nc/ui/querytemplate/querytree/datapower/DataPowerIncludedQuerySQLGenerator.class",
	        "nc/identityverify/itf/AbstractAfterVerifySuccessClient.class",
	        "nc/itf/bd/userdefrule/IUserdefitemChangeListener.class",
	        "nc/vo/util/remotecallcombination/RemoteCallCombinatorServiecImpl.class",
	        "nc/itf/wf/exchange/IPFExchangeQryService.class",
	        "nc/itf/bd/format/IFormatQueryService.class",
	        "uap/bs/prealert/engine/executor/ComplexAlertQueryExecutor.class",
	        "nc/ui/iufo/ds/view/BillListViewWithShowupAndTabbedPaneAware.class",
	        "nc/ui/pivot/plugin/swchart/relationcontext/PvtSWChartRelationContextActionAdptor.class",
	        "uap/ui/bq/pub/comp/ref/cube/CubeCheckboxTreeCellRenderer.class",
	        "com/ufida/report/sysplugin/cellattr/toolbar/CellBorderLineToolBarAction.class",
	        "uap/ui/bq/pub/subscribe/condition/SubscribePreAlertConditionPane.class",
	        "com/ufida/report/free/publish/plugin/cellattr/toolbar/BrowserCellBorderLineToolBarAction.class",
	        "uap/vo/bq/pub/analysis/descriptor/filter/pub/SchemaFilterDescriptor.class",
	        "com/ufsoft/table/format/condition/icon/DataRopeConditionStyleValidator.class",
	        "com/ufida/iufo/pyorder/order/format/exception/BadPyOutputFormatCombination.class",
	        "uap/vo/bq/pub/analysis/subscribe/condition/SubscriPreAlerFuncExecutor.class",
	        "nc/itf/iufo/portal/IPortalLibListManage.class",
	        "com/ufida/report/anareport/areaset/wizard/FillSectionAreaSetToExCell.class",
	        "nc/ui/oba/action/download/CtOBATempDownloadAction.class",
	        "nc/ui/hr/uif2/view/treeCreateStrategy/HrOrgDeptTreeCreateStrategy.class",
	        "nc/vo/hr/formulaset/BusinessFuncParser_sql.class",
	        "nc/ui/ps/validator/PsFundTypeAndNoteValidation.class",
	        "nc/ui/pubapp/uif2app/view/material/assistant/MarAsstBillModelEditDelegate.class",
	        "nc/ui/pubapp/uif2app/components/grand/valueStrategy/AbstractGrandComponentValueAdapter.class",
	        "nc/vo/pubapp/calculator/strategy/local/LocalDeductibleTaxRateCalculator.class",
	        "nc/vo/pubapp/component/gant/model/valueconvertor/GantValueConvertorDelegator.class",
	        "nc/vo/pubapp/pattern/model/meta/entity/view/DataViewMetaFactory.class",
	        "nc/ui/uap/rbac/datapermquery/strategy/AbstractDataPermQueryWithFilterStrategy.class",
	        "nc/ui/pubapp/plugin/registry/model/ExtensionPointAssetTypeProcessor.class",
	        "nc/ui/corg/busireportstru/action/BusiReportStruMemberImportByPostAction.class",
	        "nc/ui/org/orgview/view/createstrategy/IViewMXGraphCreateStrategy.class",
	        "nc/ui/orgstruversion/alldata/ref/LiabilityCenterStruVersionDefaultRefModel.class",
	        "nc/ui/pub/formula/dialog/AbstractFormulaRealEditorPanel.class",
	        "nc/ui/pub/beans/textfield/formatter/DefaultTextFiledFormatterFactoryFactory.class",
	        "nc/pub/filesystem/newui/btn/test/CusPopupRenameFolderTestAction.class",
	        "nc/individuation/property/dirtydataHandler/DirtydataTableModelListener.class",
	        "nc/message/messagecenter/pagebar/MessagePagingQueryService.class",
	        "nc/ui/pub/print/version55/print/output/paint/preview/NCTablePanelLayoutConstrants.class",
	        "nc/ui/pub/flowdesigner/component/field/WriteBackFieldBatchValidationService.class",
	        "nc/ui/querytemplate/queryscheme/matcher/QSTreeNodeMatchStrategyFactory.class",
	        "nc/uap/rbac/core/dataperm/predicator/RbacRuleRefWithSubFieldPredicateCollector.class",
	        "nc/ui/pub/beans/UIRefTextFiledStringFormatter.class",
	        "nc/ui/bill/tools/typeseteditor/AttributeSetOfUserDefItemTypeMetaDataPanel.class",
	        "nc/desktop/ui/console/logrecord/RecordClientLogListener.class",
	        "nc/ui/trade/billgraph/billflow/control/DefaultBillGraphListener.class",
	        "nc/ui/uif2/LoginWarmup.class",
	        "nc/ui/bd/pub/actions/print/BDTemplatePaginationPreviewAction.class",
	        "nc/ui/uif2/components/widget/config/datatype/CompParamDataTypeFactory.class", 
	        "nc/ui/pub/beans/calendar/ICalendarValueChangeListener.class",
	        "nc/individuation/property/pub/IndividualUIClassConstants.class",
	        "nc/message/templet/bs/PrintDataSourceAttachmentConstructionStrategy.class", 
	        "nc/ui/pub/linkoperate/ILinkMaintainData.class",
	        "nc/ui/pub/print/version55/print/pagesplit/core/atomsplit/DynamicRowHeightOverflowException.class",
	        "nc/ui/pub/workflownote/msgtemp/AbstractMsgTempTypeRegister2.class",
	        "nc/pub/querytemplet/converter/util/QueryTemplateVOConverterUtil.class",
	        "nc/ui/bd/ref/AbstractRefGridTreeBigDataModel.class",
	        "nc/ui/org/ref/OrgAndOrgTypeCompositeRefTreeModelOnlyEnableData.class",
	        "nc/pub/templet/converter/util/helper/SimpleBeanDefAdapter.class",
	        "nc/vo/sf/menuext/FuncNodeApiInterfaceConfigInfo.class",
	        "nc/bs/uif2/validation/SuperVOTreeStructrueValidator.class",
	        "nc/monitor/client/plugin/DataTranslator.class",
	        "nc/clienttask/ui/ClientTaskDesktopListener.class",
	        "nc/ui/sm/operatelog/model/StandAloneToftPanelActionContainerExForEnterLog.class",
	        "nc/ui/pub/pa/customquery/complex/ComplexFilterSelectionTableModel.class",
	        "nc/clienttask/itf/IClientTaskManage.class",
	        "nc/ui/workflow/admin/tool/WorkflowMngContextStrategyFactory.class",
	        "nc/ui/tb/oba/SetupPackDownloadAction.class",
	        "nc/ui/tb/zior/pluginaction/planDaily/calculate/PluginAction_PlanDailyCalculatePlugin.class",
	        "nc/ui/bd/pub/batchupdate/component/IBatchUpdateQueryEditorDelegator.class",
	        "nc/ui/bd/distribute/tokenquery/model/BDDistCtrlFuncNodeInitDataListener.class",
	        "nc/bs/bd/paginationquery/BDBigDocQueryPaginationResultProcessor.class",
	        "nc/bs/bd/cust/custassignservice/rule/CustMulitOrgAssignClassValidator.class",
	        "nc/ui/hr/frame/persistence/PersitenceDelegator.class",
	        "nc/bs/bd/material/marbasclass/validator/MaterialBasClassGroupCtrlLevelValidator.class",
	        "nc/uap/businessinitialization/distribution/BusinessInitializationBSDsmReceiptProcessProxy.class", 
	        "nc/ui/dbcache/loader/CommonDocUpdateDataLoader.class",
	        "nc/ui/ml/NCLangResTest.class",
	        "nc/bs/sm/accountmanage/AppendDBMLXMLFileProccessor.class",
	        "nc/secutity/toolkit/AuthenticatorResultMessage.class",
	        "nc/ui/pub/beans/constenum/AbstractConstEnumFactory.class",
	        "nc/vo/pub/formulaset/jep/JEPExpressionNoDependcyCacheUnwareAnalyser.class",
	        "nc/md/persist/framework/processor/BeanListFromColumnLableProcessor.class",
	        "nc/mddb/query/innerservice/IDataModelQueryService.class",
	        "nc/vo/ml/translator/TraditionalChineseTranslator.class", 
	        "nc/itf/uap/sfapp/securityLog/SecurityLogPersistentService.class",
	        "nc/file/fsv/local/ILocalFileStoreViewParamKeys.class",
	        "nc/bs/dbcache/exception/CacheInstanceException.class",
	        "nc/jdbc/framework/crossdb/nativejdbc/WebSphereNativeJdbcExtractor.class",
	        "nc/ui/pub/im/view/resiablepanel/ResizableMouseAdapter.class",
	        
	        "lang/simpchn/funcode/4510butnregister.properties",
	        "lang/simpchn/4510016000/srcdist_querytemplet.properties",
	        "lang/simpchn/billcodepre/4510billcodepre.properties",
	        "lang/simpchn/funcode/4532butnregister.properties",
	        "lang/simpchn/funcode/4530butnregister.properties",
	        "lang/simpchn/funcode/4501butnregister.properties",
	        "lang/simpchn/billcodepre/4501billcodepre.properties",
	        "lang/simpchn/businessbill/arapv6_businessbill_v55res.properties",
	        "lang/simpchn/common/arapcommonv5.properties",
	        "lang/simpchn/funcode/2006busiactive.properties",
	        "lang/simpchn/funcode/4520butnregister.properties",
	        "lang/simpchn/sfapp/batm__installproduct.properties",
	        "lang/simpchn/funcode/3654butnregister.properties",
	        "lang/simpchn/1057abm/abstractmatrial_bc.properties",
	        "lang/simpchn/common/bccommon_2.properties",
	        "lang/simpchn/menucode/4017menucode.properties",
	        "lang/simpchn/1057btchkrule/1057btchkrulemdres.properties",
	        "lang/simpchn/menucode/1057menucode.properties",
	        "lang/simpchn/401810/401810bill.properties",
	        "lang/simpchn/common/bcsicommon.properties",
	        "lang/simpchn/menucode/4018menucode.properties",
	        "lang/simpchn/3619pub_add_0/pub_add.properties",
	        "lang/simpchn/funcode/3619butnregister.properties",
	        "lang/simpchn/funcode/3613butnregister.properties",
	        "lang/simpchn/ncmsgtmp/cdmpubncmsgtmpvar.properties",
	        "lang/simpchn/funcode/3615butnregister.properties",
	        "lang/simpchn/funcode/3830butnregister.properties",
	        "lang/simpchn/4001001_2/chnlsellerrel.properties",
	        "lang/simpchn/funcode/ch20busiactive.properties",
	        "lang/simpchn/funcode/4035butnregister.properties",
	        "lang/simpchn/3607ufo1/3607accbalancereport.properties",
	        "lang/simpchn/funcode/3607butnregister.properties",
	        "lang/simpchn/funcode/ch50busiactive.properties",
	        "lang/simpchn/funcode/ec72busiactive.properties",
	        "lang/simpchn/4032001_2/accountcheckmessage.properties",
	        "lang/simpchn/funcode/1317butnregister.properties",
	        "lang/simpchn/billcodepre/4020billcodepre.properties",
	        "lang/simpchn/common/ctcommonres.properties",
	        "lang/simpchn/funcode/4020butnregister.properties",
	        "lang/simpchn/billcodepre/4014billcodepre.properties",
	        "lang/simpchn/funcode/4014butnregister.properties",
	        "lang/simpchn/menucode/ec21menucode.properties",
	        "lang/simpchn/billcodepre/ec20billcodepre.properties",
	        "lang/simpchn/common/ebpurmsgtemptypevar.properties",
	        "lang/simpchn/funcode/ec20butnregister.properties",
	        "lang/simpchn/common/ebvscmsgtemptypevar.properties",
	        "lang/simpchn/funcode/ec23butnregister.properties",
	        "lang/simpchn/menucode/ec10menucode.properties",
	        "lang/simpchn/ec106010_2/transtypeext.properties",
	        "lang/simpchn/ec105020/EC105020.properties",
	        "lang/simpchn/funcode/4550butnregister.properties",
	        "lang/simpchn/billcodepre/4550billcodepre.properties",
	        "lang/simpchn/funcode/4131butnregister.properties",
	        "lang/simpchn/billcodepre/billcodepre.properties",
	        "lang/simpchn/funcode/4540butnregister.properties",
	        "lang/simpchn/billcodepre/4540billcodepre.properties",
	        "lang/simpchn/expensepub_2/costshare_intermonth_ext.properties",
	        "lang/simpchn/common/2011_v55_templet_res.properties",
	        "lang/simpchn/funcode/2011butnregister.properties",
	        "lang/simpchn/menucode/131721menucode.properties",
	        "lang/simpchn/funcode/ec30busiactive.properties",
	        "lang/simpchn/ec30001_0/ec30001_0res.properties",
	        "lang/simpchn/funcode/4121butnregister.properties",
	        "lang/simpchn/4121006_2/commissiondetail.properties",
	        "lang/simpchn/4126001_2/m5701business.properties",
	        "lang/simpchn/funcode/4126butnregister.properties",
	        "lang/simpchn/common/eurcommon_1.properties",
	        "lang/simpchn/funcode/2030busiactive.properties",
	        "lang/simpchn/funcode/4560butnregister.properties",
	        "lang/simpchn/billcodepre/4560billcodepre.properties",
	        "lang/simpchn/funcode/2012butnregister.properties",
	        "lang/simpchn/billcodepre/2012billcodepre.properties",
	        "lang/simpchn/funcode/3637butnregister.properties",
	        "lang/simpchn/common/fctcommonres.properties",
	        "lang/simpchn/funcode/2004butnregister.properties",
	        "lang/simpchn/billcodepre/billcodepre.properties",
	        "lang/simpchn/funcode/1017busiactive.properties",
	        "lang/simpchn/pfxxsysconf/pfxxsysconf.properties",
	        "lang/simpchn/common/common_newmd.properties",
	        "lang/simpchn/funcode/2000busiactive.properties",
	        "lang/simpchn/reportinitialize/reportinitialize.properties",
	        "lang/simpchn/sfapp/fiwebproductname.properties",
	        "lang/simpchn/funcode/3650butnregister.properties",
	        "lang/simpchn/common/common.properties",
	        "lang/simpchn/menucode/4105menucode.properties",
	        "lang/simpchn/billcodepre/billcodepre.properties",
	        "lang/simpchn/billcodepre/ftsBillCode.properties",
	        "lang/simpchn/funcode/3630butnregister.properties",
	        "lang/simpchn/funcode/1014busiactivegfc.properties",
	        "lang/simpchn/common/common_gl.properties",
	        "lang/simpchn/funcode/2002busiactive.properties",
	        "lang/simpchn/reconciliationsetting/reconciliationsetting.properties",
	        "lang/simpchn/3607guacontractquote_2/guacontractquote.properties",
	        "lang/simpchn/funcode/3616butnregister.properties",
	        "lang/simpchn/funcode/hrbmbusiactive.properties",
	        "lang/simpchn/60330ninegrid/60330ninegridv6res.properties",
	        "lang/simpchn/funcode/6033busiactive.properties",
	        "lang/simpchn/funcode/6011busiactive.properties",
	        "lang/simpchn/funcode/6004busiactive.properties",
	        "lang/simpchn/6004matchrule/6004matchrulemdv6res.properties",
	        "lang/simpchn/funcode/6007busiactive.properties",
	        "lang/simpchn/6007event/6007eventmdres.properties",
	        "lang/simpchn/funcode/6005mngscpbusiactive.properties",
	        "lang/simpchn/funcode/6019busiactive.properties",
	        "lang/simpchn/6019jqinditype/6019jqinditypemdv6res.properties",
	        "lang/simpchn/6003basic/budgetdimensiondocmdres.properties",
	        "lang/simpchn/funcode/6003busiactive.properties",
	        "lang/simpchn/funcode/6029busiactive.properties",
	        "lang/simpchn/crossschemegetdata/6029crossschemegetdatamdres.properties",
	        "lang/simpchn/funcode/6001busiactive.properties",
	        "lang/simpchn/6001attachment/6001attachment.properties",
	        "lang/simpchn/infoset_map/infoset_map_md.properties",
	        "lang/simpchn/funcode/6021busiactive.properties",
	        "lang/simpchn/6021channeltype/6021channeltypemdv6res.properties",
	        "lang/simpchn/funcode/6055busiactive.properties",
	        "lang/simpchn/funcode/E202module.properties",
	        "lang/simpchn/funcode/6017busiactive.properties",
	        "lang/simpchn/6017timerule/6017timerulemdv6res.properties",
	        "lang/simpchn/funcode/6009busiactive.properties",
	        "lang/simpchn/funcode/hrwabusiactive.properties",
	        "lang/simpchn/funcode/2014butnregister.properties",
	        "lang/simpchn/mdmodule/1250module.properties",
	        "lang/simpchn/menucode/1250menucode.properties",
	        "lang/simpchn/4008001_2/ic_specialbillflag.properties",
	        "lang/simpchn/common/iccommon_msgtmp_var.properties",
	        "lang/simpchn/funcode/1317butnregister.properties",
	        "lang/simpchn/funcode/3614butnregister.properties",
	        "lang/simpchn/sfapp/imagmodule.properties",
	        "lang/simpchn/menucode/1054menucode.properties",
	        "lang/simpchn/billcodepre/4007billcodepre.properties",
	        "lang/simpchn/funcode/4007busiactive.properties",
	        "lang/simpchn/funcode/4111butnregister.properties",
	        "lang/simpchn/billcodepre/billcodepre.properties",
	        "lang/simpchn/4116001_2/agenciagrmnt_op.properties",
	        "lang/simpchn/funcode/4116butnregister.properties",
	        "lang/simpchn/billcodepre/3617billcodepre.properties",
	        "lang/simpchn/funcode/3617butnregister.properties",
	        "lang/simpchn/3810001_2/cm_status.properties",
	        "lang/simpchn/funcode/3810butnregister.properties",
	        "lang/simpchn/40380430_ref/40380430_ref.properties",
	        "lang/simpchn/funcode/4038butnregister.properties",
	        "lang/simpchn/sfapp/4099.properties",
	        "lang/simpchn/funcode/5003butnregister.properties",
	        "lang/simpchn/funcode/5012butnregister.properties",
	        "lang/simpchn/billcodepre/billcoderule.properties",
	        "lang/simpchn/funcode/5004butnregister.properties",
	        "lang/simpchn/funcode/5006butnregister.properties",
	        "lang/simpchn/funcode/5008butnregister.properties",
	        "lang/simpchn/billcodepre/billcodepre.properties",
	        "lang/simpchn/funcode/5011module.properties",
	        "lang/simpchn/funcode/5016butnregister.properties",
	        "lang/simpchn/50161602/50161602_Report.properties",
	        "lang/simpchn/funcode/5007butnregister.properties",
	        "lang/simpchn/funcode/5010module.properties",
	        "lang/simpchn/funcode/5014butnregister.properties",
	        "lang/simpchn/billcodepre/billcodepre.properties",
	        "lang/simpchn/funcode/5002butnregister.properties",
	        "lang/simpchn/billcodepre/5002billcodepre.properties",
	        "lang/simpchn/menucode/4003menucode.properties",
	        "lang/simpchn/sfapp/ncwebpubmodule.properties",
	        "lang/simpchn/funcode/1055funcode.properties",
	        "lang/simpchn/funcode/E340module.properties",
	        "lang/simpchn/sfapp/E342.properties",
	        "lang/simpchn/funcode/E342module.properties",
	        "lang/simpchn/funcode/E324module.properties",
	        "lang/simpchn/funcode/E354module.properties",
	        "lang/simpchn/sfapp/module4setup.properties",
	        "lang/simpchn/funcode/E326module.properties",
	        "lang/simpchn/funcode/E330module.properties",
	        "lang/simpchn/funcode/E352module.properties",
	        "lang/simpchn/sfapp/moduleinfo4E352.properties",
	        "lang/simpchn/funcode/E332module.properties",
	        "lang/simpchn/funcode/E328module.properties",
	        "lang/simpchn/funcode/E346module.properties",
	        "lang/simpchn/sfapp/E346.properties",
	        "lang/simpchn/funcode/E322module.properties",
	        "lang/simpchn/funcode/E334module.properties",
	        "lang/simpchn/funcode/E320module.properties",
	        "lang/simpchn/funcode/E344module.properties",
	        "lang/simpchn/schedulerjs/scheduler_mt_js-res.properties",
	        "lang/simpchn/funcode/3610butnregister.properties",
	        "lang/simpchn/ec50012_0/ec50012_0rescheck.properties",
	        "lang/simpchn/funcode/ec50busiactive.properties",
	        "lang/simpchn/ec50001_2/opc_busitypeset.properties",
	        "lang/simpchn/pbmpub_2/materialStockLog.properties",
	        "lang/simpchn/funcode/4815butnregister.properties",
	        "lang/simpchn/funcode/3840busiactive.properties",
	        "lang/simpchn/pcapub_2/projectsettstate.properties",
	        "lang/simpchn/3824010_2/enumeration.properties",
	        "lang/simpchn/funcode/3824butnregister.properties",
	        "lang/simpchn/billcodepre/4820billcodepre.properties",
	        "lang/simpchn/funcode/4820butnregister.properties",
	        "lang/simpchn/3822005_2/pcto_enumeration.properties",
	        "lang/simpchn/menucode/3822menucode.properties",
	        "lang/simpchn/funcode/5001butnregister.properties",
	        "lang/simpchn/5001003_2/IMMObjectInferface.properties",
	        "lang/simpchn/billcodepre/4806billcodepre.properties",
	        "lang/simpchn/funcode/4806butnregister.properties",
	        "lang/simpchn/billcodepre/4803billcodepre.properties",
	        "lang/simpchn/funcode/4803butnregister.properties",
	        "lang/simpchn/funcode/4860butnregister.properties",
	        "lang/simpchn/billcodepre/4860billcodepre.properties",
	        "lang/simpchn/funcode/4801butnregister.properties",
	        "lang/simpchn/pmpub_2/epsprostatuscount.properties",
	        "lang/simpchn/funcode/4853module.properties",
	        "lang/simpchn/rbac/4853operation.properties",
	        "lang/simpchn/funcode/4855butnregister.properties",
	        "lang/simpchn/billcodepre/4855billcodepre.properties",
	        "lang/simpchn/sfapp/4870pmfile.properties",
	        "lang/simpchn/funcode/4870butnregister.properties",
	        "lang/simpchn/funcode/4804butnregister.properties",
	        "lang/simpchn/rbac/4804operation.properties",
	        "lang/simpchn/funcode/4817butnregister.properties",
	        "lang/simpchn/pbmpub_2/materialStockLog.properties",
	        "lang/simpchn/funcode/4830butnregister.properties",
	        "lang/simpchn/billcodepre/4830billcodepre.properties",
	        "lang/simpchn/funcode/4840butnregister.properties",
	        "lang/simpchn/pmsitepub_2/materialStockLog.properties",
	        "lang/simpchn/menucode/4802menucode.properties",
	        "lang/simpchn/rbac/4810operation.properties",
	        "lang/simpchn/funcode/4850butnregister.properties",
	        "lang/simpchn/billcodepre/4850billcodepre.properties",
	        "lang/simpchn/mdmodule/mdmodule4030.properties",
	        "lang/simpchn/funcode/4030butnregister.properties",
	        "lang/simpchn/36120apsrc/36120APSRC.properties",
	        "lang/simpchn/funcode/3612butnregister.properties",
	        "lang/simpchn/4004000_2/po_autosettle_invoicestock.properties",
	        "lang/simpchn/common/pumsgtemptypevar.properties",
	        "lang/simpchn/funcode/4004butnregister.properties",
	        "lang/simpchn/billcodepre/4005billcodepre.properties",
	        "lang/simpchn/common/purpcommon_0.properties",
	        "lang/simpchn/funcode/4005butnregister.properties",
	        "lang/simpchn/c010000_2/qc_applysourcetype.properties",
	        "lang/simpchn/c010002_2/qc_checkbill.properties",
	        "lang/simpchn/c010006_2/qc_certbill.properties",
	        "lang/simpchn/c010000_2/qc_reporttranstype.properties",
	        "lang/simpchn/c010004_2/qc_rejectdealbill.properties",
	        "lang/simpchn/c010005_0/qcpassemgyreq.properties",
	        "lang/simpchn/c010001_2/pk_apply_info1.properties",
	        "lang/simpchn/c010007_2/qc_samplingchange.properties",
	        "lang/simpchn/common/qccommon_1.properties",
	        "lang/simpchn/funcode/c010butnregister.properties",
	        "lang/simpchn/funcode/3820butnregister.properties",
	        "lang/simpchn/funcode/1010Orgfuncode.properties",
	        "lang/simpchn/funcode/101006page.properties",
	        "lang/simpchn/funcode/4585butnregister.properties",
	        "lang/simpchn/billcodepre/4585billcodepre.properties",
	        "lang/simpchn/funcode/4583butnregister.properties",
	        "lang/simpchn/billcodepre/4583billcodepre.properties",
	        "lang/simpchn/funcode/4580butnregister.properties",
	        "lang/simpchn/billcodepre/4580billcodepre.properties",
	        "lang/simpchn/billcodepre/4012billcodepre.properties",
	        "lang/simpchn/common/sccommonres.properties",
	        "lang/simpchn/funcode/4012busiactive.properties",
	        "lang/simpchn/funcode/3860butnregister.properties",
	        "lang/simpchn/mdmodule/3860module.properties",
	        "lang/simpchn/common/40_0001.properties",
	        "lang/simpchn/funcode/4001butnregister.properties",
	        "lang/simpchn/billcodepre/billcodepre.properties",
	        "lang/simpchn/billcodepre/sfBillCode.properties",
	        "lang/simpchn/funcode/3632butnregister.properties",
	        "lang/simpchn/common/sncommon.properties",
	        "lang/simpchn/funcode/401620btnregister.properties",
	        "lang/simpchn/40161010_0/sn_rulecode.properties",
	        "lang/simpchn/billcodepre/4006billcodepre.properties",
	        "lang/simpchn/funcode/4006butnregister.properties",
	        "lang/simpchn/billcodepre/billcodepre.properties",
	        "lang/simpchn/funcode/4036butnregister.properties",

	        "lang/simpchn/billcodepre/4S20billcodepre.properties",
	        "lang/simpchn/common/4s20common.properties",
	        "lang/simpchn/funcode/4S20butnregister.properties",

	        "lang/simpchn/4s01_2/srmpub_enum.properties",
	        "lang/simpchn/common/4s01common.properties",
	        "lang/simpchn/funcode/4S01butnregister.properties",

	        "lang/simpchn/2pub001_2/srmsm_provideprdscatalog.properties",
	        "lang/simpchn/common/4s10common.properties",
	        "lang/simpchn/funcode/4S10butnregister.properties",

	        "lang/simpchn/menucode/7001menucode.properties",
	        "lang/simpchn/taskbase/businessunittype.properties",
	        "lang/simpchn/funcode/7030funcode.properties",
	        "lang/simpchn/sfapp/sscpfmmodule.properties",
	        "lang/simpchn/funcode/7010funcode.properties",
	        "lang/simpchn/sfapp/sscwbmodule.properties",
	        "lang/simpchn/mdmodule/mdmodule.properties",
	        "lang/simpchn/funcode/7020funcode.properties",

	        "lang/simpchn/mdmodule/mdmodule3605.properties",
	        "lang/simpchn/funcode/3605butnregister.properties",
	        "lang/simpchn/tbb_limitdef/tb_limitdefres.properties",
	        "lang/simpchn/tbb_oba/tbb_obares.properties",
	        "lang/simpchn/appcategorytree/appctrytree_tbb.properties",
	        "lang/simpchn/funcode/1812butnregister.properties",
	        "lang/simpchn/funcode/4136butnregister.properties",
	        "lang/simpchn/billcodepre/billcodepre.properties",
	        "lang/simpchn/funcode/3601butnregister.properties",
	        "lang/simpchn/sfapp/tmwebproductname.properties",
	        "lang/simpchn/billcodepre/billcodepre.properties",
	        "lang/simpchn/funcode/4009butnregister.properties",
	        "lang/simpchn/funcode/101415butnregister.properties",
	        "lang/simpchn/10140custsup/10140custsupv6res.properties",
	        "lang/simpchn/common/common_newmd_mb.properties",
	        "lang/simpchn/menucode/1014menucodecmbasedoc.properties",
	        "lang/simpchn/funcode/riaorgbdbutnregister.properties",
	        "lang/simpchn/funcode/1014busiactiveshift.properties",
	        "lang/simpchn/funcode/1014butnregister.properties",
	        "lang/simpchn/rbac/1014operation_mmbd.properties",
	        "lang/simpchn/funcode/1014butnregister_p01.properties",
	        "lang/simpchn/rbac/1014operation_p01.properties",
	        "lang/simpchn/10140sgradeg/10140sgradegquerytemp.properties",
	        "lang/simpchn/common/ctbasedoccommon.properties",
	        "lang/simpchn/funcode/10140sgmenubutnregister.properties",

	        "lang/simpchn/mdmodule/1850mdmodule.properties",
	        "lang/simpchn/funcode/1850busiactive.properties",

	        "lang/simpchn/iufo/UFOC_StringResource_zh_CN.properties",
	        "lang/simpchn/common/18300func.properties",
	        "lang/simpchn/funcode/1830busiactive.properties",
	        "lang/simpchn/pfworkflow/1820approveflow.properties",
	        "lang/simpchn/funcode/hrpub_busiactive.properties",
	        "lang/simpchn/401910/401910bill.properties",
	        "lang/simpchn/common/wmsicommon.properties",
	        "lang/simpchn/menucode/4019menucode.properties",
	        "lang/simpchn/funcode/1860busiactive.properties",
	        "lang/simpchn/mdmodule/1860mdmodule.properties",
	        "lang/simpchn/funcode/E110busiactive.properties" };
	/**
	 * Preload list used whenever uclient.productVersion is anything other than the exact string
	 * "6.5", including when the property is unset. Class entries must keep the slash form with a
	 * trailing ".class" so that loadResources converts them to dotted names; for example
	 * "nc/md/util/BizMDModelUtil.class" is loaded as nc.md.util.BizMDModelUtil. An entry that
	 * names a class the loader cannot find fails silently and is skipped. Property entries are
	 * only looked up, and a missing one produces no error. Repeated entries, such as
	 * billcodepre.properties or 1317butnregister.properties, are simply requested again.
	 */
	public final static String res6x[] = {
		"nc/vo/pubapp/pattern/model/meta/entity/bill/IBillMeta.class",
		"com/borland/jbcl/layout/VerticalFlowLayoutBeanInfo.class",
		"net/sf/cglib/transform/impl/AbstractInterceptFieldCallback.class",
		"org/apache/commons/beanutils/locale/converters/SqlTimestampLocaleConverter.class",
		"org/apache/commons/collections/collection/AbstractSerializableCollectionDecorator.class",
		"org/apache/commons/lang/exception/NestableRuntimeException.class",
		"org/apache/commons/logging/LogConfigurationException.class",
		"com/dl/desktop/VerticalAlignDesktopPaneLayout.class",
		"nc/bs/framework/rmi/bio/client/SpawnedSocketRemoteChannelPool.class",
		"org/pellero/convert/StackTraceElementConverter.class",
		"org/hsqldb/persist/PersistentStoreCollectionDatabase.class",
		"nc/vo/logging/patterns/DefaultLogAttributeProvider.class",
		"org/apache/log4j/lf5/viewer/categoryexplorer/CategoryExplorerLogRecordFilter.class",
		"net/miginfocom/swing/SwingComponentWrapper.class",
		"nc/vo/cache/ext/ElementCacheVersionMonitorFactory.class",
		"org/springframework/beans/factory/annotation/QualifierAnnotationAutowireCandidateResolver.class",
		"org/springframework/core/type/classreading/AnnotationAttributesReadingVisitor.class",
		"org/codehaus/stax2/validation/XMLValidationSchemaFactory.class",
		"org/apache/xerces/impl/xs/traversers/XSDAbstractIDConstraintTraverser.class",
		"org/xmlpull/v1/XmlPullParserException.class",
		"com/thoughtworks/xstream/converters/reflection/AbstractAttributedCharacterIteratorAttributeConverter.class",
		"com/ufida/zior/comp/checkbox/PropagatePreservingUncheckTreeCheckingMode.class",
		"nc/ui/pivot/plugin/chart/perspecitive/PerspecitiveChartTitleLinkHandler.class",
		"com/ufida/report/sysplugin/cellattr/toolbar/CellBorderLineToolBarAction.class",
		"org/eigenbase/xom/wrappers/GenericDOMParser.class",
		"uap/bs/framework/fs/cluster/tool/FileServerPropHandler.class",
		"com/ufida/ba/image/thumbnail/BilinearProgressiveImageResizer.class",
		"com/ufsoft/table/format/condition/icon/DataRopeConditionStyleValidator.class",
		"nc/pub/smart/script/expression/operators/relational/GreaterThanEquals.class",
		"nc/ui/oba/action/download/CtOBATempDownloadAction.class",
		"nc/ui/hi/repdef/wizardStep/ListColumnSortWizardStepListener.class",
		"nc/ui/hr/uif2/view/treeCreateStrategy/HrOrgDeptTreeCreateStrategy.class",
		"nc/listener/mig/hr/HRMigAfterSynMetaEventListener.class",
		"nc/ui/ps/validator/PsFundTypeAndNoteValidation.class",
		"nc/ui/pubapp/uif2app/components/grand/valueStrategy/AbstractGrandComponentValueAdapter.class",
		"nc/ui/pubapp/plugin/registry/model/ExtensionPointAssetTypeProcessor.class",
		"nc/vo/pubapp/calculator/strategy/local/LocalDeductibleTaxRateCalculator.class",
		"nc/vo/pubapp/component/gant/model/valueconvertor/GantValueConvertorDelegator.class",
		"nc/ui/tb/oba/SetupPackDownloadAction.class",
		"nc/ui/tb/zior/pluginaction/planDaily/calculate/PluginAction_PlanDailyCalculatePlugin.class",
		"nc/ui/pub/filesystem/treetable/AbstractTreeTableModel.class",
		"nc/ui/pub/beans/UIRefTextFiledStringFormatter.class",
		"nc/ui/dbcache/loader/CommonDocUpdateDataLoader.class",
		"nc/monitor/client/plugin/DataTranslator.class",
		"nc/ui/pub/formula/dialog/AbstractFormulaRealEditorPanel.class",
		"nc/messagemanagecenter/action/MsgManageCenterDataUnloadingAction.class",
		"nc/ui/pub/beans/textfield/formatter/DefaultTextFiledFormatterFactoryFactory.class",
		"nc/individuation/property/dirtydataHandler/DirtydataTableModelListener.class",
		"nc/ui/corg/fundmanasystem/createversion/FundManaSystemCreateNewAndViewOldVersionAction.class",
		"nc/ui/pub/print/version55/print/pagesplit/core/atomsplit/FixColumnsLengthOverflowException.class",
		"nc/ui/wfengine/designer/editors/ActivityMsgConfigPropertyEditor.class",
		"nc/ui/pub/pa/taskcenter/pagination/IPaginationModelListener.class",
		"nc/ui/querytemplate/queryscheme/matcher/QSTreeNodeMatchStrategyFactory.class",
		"nc/clientplugin/ui/ClientPluginInfoCenter.class",
		"nc/ui/sm/operatelog/model/StandAloneToftPanelActionContainerExForEnterLog.class",
		"nc/ui/uap/rbac/comp/creator/CodeRuleTreeModelCreator.class",
		"nc/ui/bill/tools/typeseteditor/AttributeSetOfUserDefItemTypeMetaDataPanel.class",
		"nc/ui/ml/UserDefLangCodeFinderClient.class",
		"nc/ui/uif2/components/widget/control/IWidgetDisplayableEventListener.class",
		"nc/ui/uif2/LoginWarmup.class",
		"nc/message/bs/msgtype/IMessageSTQueryService.class",
		"nc/vo/bd/access/tree/AbastractTreeCreateStrategy.class",
		"uap/itf/org/IBaseAppGroupQryService.class",
		"nc/bs/sm/accountmanage/AbstractUpdateAccount.class",
		"nc/itf/bd/commoninfo/accperiod/IAccPeriodManageServicer.class",
		"nc/bs/aop/log/convert/AbstractAopObj2BusilogContextandLogMsg.class",
		"nc/ui/pub/beans/constenum/AbstractConstEnumFactory.class",
		"nc/bs/dbcache/exception/CacheInstanceException.class",
		"nc/bs/bd/pub/distribution/saveservice/BDDistDataBatchThreadSaveService.class",
		"nc/vo/bd/format/AddressObjectAdaptor.class",
		"nc/vo/pub/formulaset/jep/JEPExpressionNoDependcyCacheUnwareAnalyser.class",
		"nc/jdbc/framework/crossdb/nativejdbc/WebSphereNativeJdbcExtractor.class",
		"nc/md/persist/framework/processor/BeanListFromColumnLableProcessor.class",
		"nc/mddb/query/innerservice/IDataModelQueryService.class",
		"nc/message/action/listener_and_event/SendPropTypeValueChangedListener.class",
		"nc/ui/pub/beans/calendar/ICalendarValueChangeListener.class",
		"nc/md/util/BizMDModelUtil.class",
		"nc/individuation/property/pub/IndividualUIClassConstants.class",
		"nc/itf/vorg/ILiabilityCenterStruMemberVersionManageService.class",
		"nc/ui/orgstruversion/alldata/ref/LiabilityCenterStruVersionDefaultRefModel.class",
		"nc/ui/pub/print/version55/util/PreviewGraphics2D.class",
		"nc/ui/pub/workflownote/msgtemp/AbstractMsgTempTypeRegister2.class",
		"uap/vo/prealert/engine/receiver/PrimitiveReceiverTypes.class",
		"nc/vo/pubapp/pattern/model/meta/entity/view/DataViewMetaFactory.class",
		"nc/ui/querytemplate/querytree/datapower/DataPowerIncludedQuerySQLGenerator.class",
		"nc/uap/rbac/core/sqlprovider/resource/PermResOperationTypeSQLNodeProvider.class",
		"nc/bs/rbac/datapermjudger/DefaultDataPermissionJudgerInDB.class",
		"nc/itf/bd/format/IFormatQueryService.class",
		"nc/bs/sm/busilog/itf/IAutoUnloadingBackgroundWorkMonitor.class",
		"nc/pubitf/setting/defaultdata/DefaultSettingAccessor.class",
		"nc/pub/templet/converter/util/helper/SimpleBeanDefAdapter.class",
		"nc/vo/ml/translator/TraditionalChineseTranslator.class",
		"nc/secutity/toolkit/AuthenticatorResultMessage.class",
		"nc/file/fsv/local/ILocalFileStoreViewParamKeys.class",
		"nc/bs/uif2/validation/DefaultValidationServiceFactory.class",
		"nc/bs/bd/supplier/baseinfo/validator/SupplierLinkmanDefaultValidator.class",
		"nc/ui/hr/frame/persistence/PersitenceDelegator.class",
		"nc/bs/bd/material/marbasclass/validator/MaterialBasClassGroupCtrlLevelValidator.class",	
		"nc/bs/bd/pub/distribution/countryzone/scope/CountryDistDataGlobalScope.class",
		"com/ufida/report/free/publish/plugin/cellattr/toolbar/PubRepCombineCellPlugin.class",
		"nc/ui/iufo/ds/view/BillListViewWithShowupAndTabbedPaneAware.class",
		"com/ufida/iufo/pyorder/order/format/exception/BadPyOutputFormatCombination.class",
		"nc/itf/iufo/portal/IPortalLibDetailManage.class",
		"nc/bs/framework/provision/NativeLibConfigHelper.class",
		
		
		"lang/simpchn/funcode/4510butnregister.properties",
        "lang/simpchn/4510016000/srcdist_querytemplet.properties",
        "lang/simpchn/billcodepre/4510billcodepre.properties",
        "lang/simpchn/funcode/4530busiactive.properties",
        "lang/simpchn/funcode/4501busiactive.properties",
        "lang/simpchn/billcodepre/4501billcodepre.properties",
        "lang/simpchn/businessbill/arapv6_businessbill_v55res.properties",
        "lang/simpchn/common/arapcommonv5.properties",
        "lang/simpchn/funcode/2006busiactive.properties",
        "lang/simpchn/funcode/4520busiactive.properties",
        
        
        "lang/simpchn/funcode/8011module.properties",
       "lang/simpchn/8060portalMenu/8060portalMenu.properties",
        "lang/simpchn/menucode/8060menucode.properties",
        "lang/simpchn/smartmacro/macro_default.properties",
        "lang/simpchn/common/1413_0.properties",
        "lang/simpchn/funcode/8004busiactive.properties",
        "lang/simpchn/1413009_0/ufobformula.properties",
        "lang/simpchn/funcode/3654butnregister.properties",
       
        
        "lang/simpchn/funcode/3613butnregister.properties",
        "lang/simpchn/ncmsgtmp/cdmpubncmsgtmpvar.properties",
        "lang/simpchn/funcode/3615butnregister.properties",
        "lang/simpchn/funcode/3830butnregister.properties",
        
        "lang/simpchn/3607ufo1/3607accbalancereport.properties",
        "lang/simpchn/funcode/3607butnregister.properties",
        "lang/simpchn/4032001_2/accountcheckmessage.properties",
        "lang/simpchn/funcode/1317butnregister.properties",
        "lang/simpchn/billcodepre/billcodepre.properties",
        
        "lang/simpchn/common/ctcommonres.properties",
        "lang/simpchn/funcode/4020butnregister.properties",
        "lang/simpchn/funcode/4035butnregister.properties",
        "lang/simpchn/mdmodule/mdmodule4014.properties",
        "lang/simpchn/funcode/4014butnregister.properties",
        "lang/simpchn/menucode/ec21menucode.properties",
        "lang/simpchn/billcodepre/ec20billcodepre.properties",
        "lang/simpchn/common/ebpurmsgtemptypevar.properties",
        "lang/simpchn/funcode/ec20butnregister.properties",
        "lang/simpchn/common/ebvscmsgtemptypevar.properties",
        "lang/simpchn/funcode/ec23busiactive.properties",
        "lang/simpchn/menucode/ec30menucode.properties",
        "lang/simpchn/rbac/ec30operation.properties",
        
        "lang/simpchn/funcode/G001busiactive.properties",
        "lang/simpchn/funcode/G040busiactive.properties",
        "lang/simpchn/funcode/G050busiactive.properties",
        "lang/simpchn/funcode/G011busiactive.properties",
        "lang/simpchn/funcode/G060busiactive.properties",
        "lang/simpchn/funcode/4550butnregister.properties",
      
        "lang/simpchn/billcodepre/4550billcodepre.properties",
        "lang/simpchn/funcode/4540butnregister.properties",
        "lang/simpchn/billcodepre/4540billcodepre.properties",
        "lang/simpchn/2006030101/erm_2006030101_v50res.properties",
        "lang/simpchn/common/2011_v55_templet_res.properties",
        
        "lang/simpchn/funcode/2011busiactive.properties",
        
        "lang/simpchn/ec30001_0/ec30001_0res.properties",
        "lang/simpchn/common/eurcommon_1.properties",
        "lang/simpchn/funcode/2030busiactive.properties",
        "lang/simpchn/funcode/4560butnregister.properties",
        "lang/simpchn/billcodepre/4560billcodepre.properties",
        "lang/simpchn/funcode/2012busiactive.properties",
        "lang/simpchn/ncmsgtmp2012/2012ncmsgtmp.properties",
        "lang/simpchn/funcode/3618butnregister.properties",
        "lang/simpchn/funcode/1017busiactive.properties",
        "lang/simpchn/mdmodule/fipmdmodule.properties",
        "lang/simpchn/common/common_newmd.properties",
        "lang/simpchn/funcode/2000busiactive.properties",
        "lang/simpchn/reportinitialize/reportinitialize.properties",
        "lang/simpchn/funcode/3650butnregister.properties",
        "lang/simpchn/billcodepre/ftsBillCode.properties",
        "lang/simpchn/funcode/3630butnregister.properties",
        "lang/simpchn/funcode/1014busiactivegfc.properties",
        "lang/simpchn/common/common_gl.properties",
        "lang/simpchn/funcode/2002busiactive.properties",
        "lang/simpchn/reconciliationsetting/reconciliationsetting.properties",
        "lang/simpchn/3607guacontractquote_2/guacontractquote.properties",
        "lang/simpchn/funcode/3616butnregister.properties",
        "lang/simpchn/funcode/hrbmbusiactive.properties",
        "lang/simpchn/funcode/6011busiactive.properties",
        "lang/simpchn/funcode/6004busiactive.properties",
        "lang/simpchn/6004matchrule/6004matchrulemdv6res.properties",
        "lang/simpchn/funcode/6007busiactive.properties",
        "lang/simpchn/6007event/6007eventmdres.properties",
        "lang/simpchn/funcode/6005mngscpbusiactive.properties",
        "lang/simpchn/funcode/6019busiactive.properties",
        "lang/simpchn/6019jqinditype/6019jqinditypemdv6res.properties",
        "lang/simpchn/6003basic/budgetdimensiondocmdres.properties",
        "lang/simpchn/funcode/6003busiactive.properties",
        "lang/simpchn/funcode/6029busiactive.properties",
        "lang/simpchn/crossschemegetdata/6029crossschemegetdatamdres.properties",
        "lang/simpchn/funcode/6001busiactive.properties",
        "lang/simpchn/6001attachment/6001attachment.properties",
        "lang/simpchn/infoset_map/infoset_map_md.properties",
        "lang/simpchn/funcode/6021busiactive.properties",
        "lang/simpchn/6021channeltype/6021channeltypemdv6res.properties",
        "lang/simpchn/funcode/6055busiactive.properties",
        "lang/simpchn/funcode/E202module.properties",
        "lang/simpchn/funcode/6017busiactive.properties",
        "lang/simpchn/6017timerule/6017timerulemdv6res.properties",
        "lang/simpchn/funcode/6009busiactive.properties",
        "lang/simpchn/funcode/hrwabusiactive.properties",
        "lang/simpchn/funcode/2014butnregister.properties",
        "lang/simpchn/4008001_2/ic_specialbillflag.properties",
        "lang/simpchn/common/iccommon_msgtmp_var.properties",
        "lang/simpchn/funcode/1317butnregister.properties",
        
        "lang/simpchn/funcode/3634butnregister.properties",
        "lang/simpchn/billcodepre/billcodepre.properties",
        "lang/simpchn/funcode/4007busiactive.properties",
        "lang/simpchn/billcodepre/3617billcodepre.properties",
        "lang/simpchn/funcode/3617butnregister.properties",
        "lang/simpchn/funcode/5003butnregister.properties",
        "lang/simpchn/funcode/5004butnregister.properties",
        "lang/simpchn/funcode/5006butnregister.properties",
        "lang/simpchn/funcode/5008butnregister.properties",
        "lang/simpchn/ncmsgtmp/5008function.properties",
        "lang/simpchn/funcode/5011module.properties",
        "lang/simpchn/funcode/5007butnregister.properties",
        "lang/simpchn/funcode/5010module.properties",
        "lang/simpchn/funcode/5014butnregister.properties",
        "lang/simpchn/rbac/5014operation.properties",
        "lang/simpchn/funcode/5002butnregister.properties",
        "lang/simpchn/billcodepre/5002billcodepre.properties",
        "lang/simpchn/menucode/4003menucode.properties",
        
        "lang/simpchn/funcode/E340module.properties",
        "lang/simpchn/funcode/E324module.properties",
        "lang/simpchn/funcode/E326module.properties",
        "lang/simpchn/funcode/E330module.properties",
        "lang/simpchn/funcode/E332module.properties",
        "lang/simpchn/funcode/E328module.properties",
        "lang/simpchn/funcode/E322module.properties",
        "lang/simpchn/funcode/E334module.properties",
        "lang/simpchn/funcode/E320module.properties",
        
        "lang/simpchn/funcode/3610butnregister.properties",
        "lang/simpchn/ec50002_1/custpo_report.properties",
        "lang/simpchn/funcode/opcbusiactive.properties",
        "lang/simpchn/ec50001_2/opc_busitypeset.properties",
        "lang/simpchn/funcode/3840busiactive.properties",
        "lang/simpchn/pcapub_2/projectsettstate.properties",
        "lang/simpchn/billcodepre/4820billcodepre.properties",
        "lang/simpchn/funcode/4820butnregister.properties",
        "lang/simpchn/funcode/5001butnregister.properties",
        "lang/simpchn/5001003_2/IMMObjectInferface.properties",
        "lang/simpchn/billcodepre/4810billcodepre.properties",
        "lang/simpchn/funcode/4810butnregister.properties",
        "lang/simpchn/funcode/4801butnregister.properties",
        "lang/simpchn/pmpub_2/contr_transtype.properties",
        "lang/simpchn/funcode/4850butnregister.properties",
        "lang/simpchn/billcodepre/4850billcodepre.properties",
        "lang/simpchn/mdmodule/mdmodule4030.properties",
        "lang/simpchn/funcode/4030butnregister.properties",
        "lang/simpchn/billcodepre/billcodepre.properties",
        "lang/simpchn/funcode/3612butnregister.properties",
        "lang/simpchn/4004000_2/po_autosettle_invoicestock.properties",
        "lang/simpchn/common/pumsgtemptypevar.properties",
        "lang/simpchn/funcode/4004butnregister.properties",
        "lang/simpchn/purptrancedata/trancedata.properties",
        "lang/simpchn/common/purpcommon_0.properties",
        "lang/simpchn/funcode/4005busiactive.properties",
        "lang/simpchn/c010000_2/qc_applysourcetype.properties",
        "lang/simpchn/common/qccommon_1.properties",
        "lang/simpchn/funcode/butnregister.properties",
        "lang/simpchn/funcode/3820busiactive.properties",
        "lang/simpchn/funcode/4585butnregister.properties",
        "lang/simpchn/billcodepre/4585billcodepre.properties",
        "lang/simpchn/funcode/4583butnregister.properties",
        "lang/simpchn/billcodepre/4583billcodepre.properties",
        "lang/simpchn/funcode/4580butnregister.properties",
        "lang/simpchn/billcodepre/4580billcodepre.properties",
        "lang/simpchn/4012001_2/sc_ibillstatus.properties",
        "lang/simpchn/common/sccommonres.properties",
        "lang/simpchn/funcode/4012busiactive.properties",
        "lang/simpchn/common/40_0001.properties",
        "lang/simpchn/funcode/4001butnregister.properties",
        "lang/simpchn/billcodepre/billcodepre.properties",
        "lang/simpchn/billcodepre/sfBillCode.properties",
        "lang/simpchn/funcode/3632butnregister.properties",
        "lang/simpchn/4006004_2/so_busitypeset.properties",
        "lang/simpchn/funcode/4006butnregister.properties",
        "lang/simpchn/billcodepre/billcodepre.properties",
        "lang/simpchn/funcode/4036butnregister.properties",
        "lang/simpchn/menucode/ec24menucode.properties",
        
        "lang/simpchn/mdmodule/mdmodule3605.properties",
        "lang/simpchn/funcode/3605butnregister.properties",
        "lang/simpchn/tbb_limitdef/tb_limitdefres.properties",
        "lang/simpchn/tbb_oba/tbb_obares.properties",
        "lang/simpchn/pub_billactiongroup/TB.properties",
        "lang/simpchn/funcode/1420busiactive.properties",
        "lang/simpchn/funcode/3601butnregister.properties",
        "lang/simpchn/billcodepre/billcodepre.properties",
        "lang/simpchn/funcode/4009butnregister.properties",
        
        "lang/simpchn/funcode/2016busiactive.properties",
        
         "lang/simpchn/10140curtp/10140curtpv6res.properties",
        
        "lang/simpchn/busilog/busilogres.properties",
        
        "lang/simpchn/common/common_ncmd.properties",
        
        "lang/simpchn/dbcache/dbcacheres.properties",
        "lang/simpchn/dbcachetool/dbcachetoolres.properties",
        
        "lang/simpchn/formulaparse/formulaparseres.properties",
        
        "lang/simpchn/funcode/sysmanagefuncoderes.properties",
        "lang/simpchn/ncmessage/messagecenterres.properties",
        "lang/simpchn/_beans/_beansv6res.properties",
        "lang/simpchn/mailapprove/mailapproveres.properties",
        
        "lang/simpchn/workflowdesigner/workflowdesignerres.properties",
        
        "lang/simpchn/10120funcpermpf/10120FUNCPERMPFv6res.properties",
        
        "lang/simpchn/passwordsecuritylevel/pwdsctylevelres.properties",
        
        "lang/simpchn/indexformat/lindexformatres.properties",
        
        "lang/simpchn/10100108168/10100108168res.properties",
        
        "lang/simpchn/uif2/uif2res.properties",
         "lang/simpchn/10140custsup/10140custsupv6res.properties",
        
         "lang/simpchn/rbac/1014operation_mmbd.properties",
        "lang/simpchn/rbac/1014operation_p01.properties",
        "lang/simpchn/common/common_newmd_mb.properties",
        
         "lang/simpchn/funcode/icbasedocbutnregister.properties",
        
         "lang/simpchn/funcode/1418module.properties",
        
         "lang/simpchn/mdmodule/1850mdmodule.properties",
         "lang/simpchn/funcode/1850busiactive.properties",
        
         "lang/simpchn/common/18300func.properties",
           "lang/simpchn/funcode/1830busiactive.properties",
         
           "lang/simpchn/iufo/UFOC_StringResource_zh_CN.properties",

         "lang/simpchn/funcode/1820busiactive.properties",
         "lang/simpchn/pfworkflow/1820approveflow.properties",
         "lang/simpchn/1413001_1/1413001_1.properties",
         "lang/simpchn/common/ufob_bi_formulares.properties",
         "lang/simpchn/funcode/1413busiactive.properties",
         "lang/simpchn/1413008_0/ufobportal.properties",
         
         
         "lang/simpchn/funcode/1101module.properties",

         "lang/simpchn/wapmd/rt_uw_formula_md.properties",

         "lang/simpchn/ref/webrt_ref.properties",
        
        "lang/simpchn/funcode/E110busiactive.properties",
    };
	/**
	 * The value is 300 seconds times 1000 milliseconds. It is compared with the time elapsed since
	 * the start of one three-argument loadResources call, not since the process started. It is
	 * enforced only when the system property "uclient" equals "true"; otherwise the whole list is
	 * processed no matter how long it takes.
	 */
	public final static long timeout = 300000;//5分钟,uclient客户端下，资源加载超时时间
	
	/**
	 * Calls doJob and ends with exit status 1 if any Throwable escapes, whether an exception or an
	 * error. Otherwise it returns normally, so the status is 0 even when only the usage text was
	 * printed or the arguments made doJob do nothing.
	 */
	public static void main(String[] args) {
		// equalsIgnoreCase is called on the literal, so a missing property (null) just yields
		// false instead of throwing. Values such as "TRUE" or "True" also keep output on the
		// console.
		boolean useConsole = "true".equalsIgnoreCase(System.getProperty("uclient.useConsole"));
		// The relative name resolves against the JVM's working directory. Creating a File object
		// writes nothing; the file appears only when the stream below is opened.
		File f = new File("postSetup.log");
		// Declared outside the try so the end of main can close them. They stay null when console
		// mode is chosen or the file cannot be opened, and the null check after doJob relies on
		// that.
		FileOutputStream fout=null;
		PrintStream ps = null;
		// In console mode none of the redirection happens and all output, including the usage
		// text, goes to the original standard output.
		if(!useConsole){
			// If the log file cannot be opened, the FileNotFoundException is swallowed and ps
			// stays null, so output quietly remains on the console instead.
			try {
				// FileOutputStream is opened without the append flag, so an existing postSetup.log
				// is truncated and each run keeps only its own output.
				fout = new FileOutputStream(f);
				// This PrintStream constructor does not autoflush, so text reaches the file only
				// when the buffer fills or when it is flushed or closed at the end of main.
				ps = new PrintStream(fout);
				// Only System.out is replaced; System.err still points at the original error
				// stream for the whole run.
				System.setOut(ps);
			} catch (FileNotFoundException e) {
			} 
		}
		// Everything that can fail, including URL parsing, SSL setup and loader creation, runs
		// inside this call, so failures are handled in one place.
		try {
			// doJob has no return value; both success and the "nothing to do" paths simply return
			// here.
			PostSetup.doJob(args);
		} catch (Throwable t) {
			// printStackTrace writes to System.err, which was never redirected, so the trace goes
			// to the console rather than to postSetup.log.
			t.printStackTrace();
			// Status 1 tells whatever launched this step that it failed. Because the JVM stops
			// here, the flush and close steps below do not run on this path.
			System.exit(1);
		} 
		// ps is non-null only when redirection to the log file succeeded, so console mode skips
		// this cleanup.
		if(ps!=null){
			// Needed because the stream was created without autoflush; any buffered text is
			// written to postSetup.log here.
			ps.flush();
			// Closing a PrintStream also closes the stream it wraps, so fout is normally already
			// closed before its own close call below.
			ps.close();
			// The explicit close of fout is a second attempt on the same stream; its IOException
			// is ignored because nothing is left to report at this point.
			try {
				// Runs only on the normal path, after all output has been written.
				fout.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Does work only when there are no arguments or the first argument is "setup". It reads
	 * nc.url, nc.client.location and uclient.productVersion from system properties and overwrites
	 * user.home and nc.runMode. It throws a MalformedURLException for a bad nc.url, and exceptions
	 * from SSL setup or UserExit also propagate to main, which turns them into exit status 1.
	 */
	private static void doJob(String[] args) throws Exception {
		// Checking the length first keeps args[0] from being read on an empty array. The match is
		// case-sensitive, so "Setup" or any other first argument, such as "check", falls through
		// and returns without doing anything or printing anything.
		if (args.length == 0 || "setup".equals(args[0])) {
			String baseUrl = System.getProperty("nc.url");
			// isEmpty treats both a missing property and "" as absent. A value made only of spaces
			// passes this check and then fails when it is parsed as a URL further down.
			if (PostSetup.isEmpty(baseUrl)) {
				// The usage text goes to System.out, which in non-console mode is postSetup.log
				// rather than the terminal.
				System.out.println("Usage: PostSetup [setup]");
				// Lists the optional -Dnc.client.location and -Duclient=true settings. The second
				// one turns on the time limit in loadResources.
				System.out.println("  Syetm Setting: -Dnc.url=<nc_url> [-Dnc.client.location<nc_client_home>] [-Duclient=true]");
				// Returns normally, so main exits with status 0 even though nothing was preloaded.
				return;
			}
			// Optional; when absent or empty, user.home keeps its platform default.
			String clientHome = System.getProperty("nc.client.location");
			// The override happens before NCApplet, UserExit and the loader are touched, so
			// anything they read from user.home during this run sees the client location.
			if (!PostSetup.isEmpty(clientHome)) {
				// This changes user.home for the whole JVM for the rest of the run, not just for
				// this method.
				System.setProperty("user.home", clientHome);
			}
			
			// Set unconditionally before the loader is obtained, so it replaces any nc.runMode
			// given on the command line.
			System.setProperty("nc.runMode", "product");
			// A string with no protocol or an unknown protocol throws MalformedURLException here,
			// before any global setting below is changed.
			URL url = new URL(baseUrl);
			if ("https".equals(url.getProtocol())) {
				// Must run before any HttpsURLConnection is created, because a new default socket
				// factory applies only to connections created after it is set.
				PostSetup.trustAll();
			}
			String port = (url.getPort() == -1 ? (url.getProtocol().equalsIgnoreCase("https") ? "443" : "80") : url.getPort() + "");
			// Receives the host, an empty second argument and the port string. The returned code
			// base is only passed on to UserExit.
			String codebase = NCApplet.initNCCodeBase(url.getHost(), "", port);
			// UserExit is reached through getInstance() both times, so the client home and the
			// server URL are set on the same instance before the loader is obtained.
			UserExit.getInstance().setClientHome(codebase);
			// Receives the nc.url string exactly as given, not a version rebuilt from the parsed
			// URL, so any path or trailing slash in it is kept.
			UserExit.getInstance().setServerBaseURL(baseUrl);
			// Obtained only after the system properties and UserExit settings above are in place.
			// It is passed to loadResources as a plain ClassLoader.
			ProvisionClassLoader pvc = ProvisionClassLoader.getInstance();
			// Exact, case-sensitive string comparison on the literal, so an unset property (null)
			// or a value like "6.50" selects res6x.
			if("6.5".equals(System.getProperty("uclient.productVersion"))){
				// classResolve is true on both branches, so class entries are actually loaded by
				// name rather than only fetched as resource files.
				PostSetup.loadResources(pvc, res, true);
			}else{
				// The default branch; any version other than exactly "6.5", or no version at all,
				// uses this list.
				PostSetup.loadResources(pvc, res6x, true);
			}
			
		}
		
	}
	
	/**
	 * Lighter overload: every entry, including ".class" paths, is only looked up as a resource and
	 * the returned URL is discarded. There is no name conversion, no error handling and no time
	 * limit. An empty array does nothing, while a null loader or array throws
	 * NullPointerException.
	 */
	public static void loadResources(ClassLoader loader, String res[]) {
		// Entries are visited in array order, and duplicates are looked up again each time they
		// occur.
		for (int i = 0; i < res.length; i++) {
			// Any exception thrown by getResource is not caught here and ends the loop at that
			// entry.
			loader.getResource(res[i]);
		}
	}

	/**
	 * Shared test for the required and optional system properties read in doJob.
	 */
	public static boolean isEmpty(String str) {
		// Only null and the zero-length string count as empty. For example, " " has length 1 and
		// is treated as a real value.
		return str == null || str.length() == 0;
	}
	
	/**
	 * Installs a fresh SSLContext as the JVM-wide default for HttpsURLConnection. The context is
	 * built with the default key and trust managers, so certificate checking stays with the
	 * platform defaults. Exceptions such as NoSuchAlgorithmException from getInstance, or
	 * KeyManagementException from init, propagate to doJob and then to main.
	 */
	public static void trustAll() throws Exception {
		// HTTPS使用平台默认的证书和主机名校验
		SSLContext sc = SSLContext.getInstance("SSL");
		// SSLContext.init falls back to the installed providers' default key managers and trust
		// managers when given null for them. The new SecureRandom supplies the randomness for
		// handshakes made through this context.
		sc.init(null, null, new java.security.SecureRandom());
		// A static, JVM-wide setting: every HttpsURLConnection created after this call uses
		// sockets from this context. The default hostname verifier is not changed.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}

	/**
	 * The path doJob uses. With classResolve true, ".class" entries are converted to binary names
	 * and loaded through loadClass, and failures are swallowed. All other entries, and every entry
	 * when classResolve is false, only get a getResource call. In both modes the loop can stop
	 * early once the time budget is used up.
	 */
	public static void loadResources(ClassLoader loader, String[] res, boolean classResolve) {
		// Case-sensitive comparison on the literal, so only the exact value "true" enables the
		// limit. This differs from uclient.useConsole, which ignores case.
		boolean needTimeout="true".equals(System.getProperty("uclient"));
		// The single start time for the whole list; elapsed time is measured from here, not per
		// entry.
		long now=System.currentTimeMillis();
		// Chooses the branch once for the whole list. The else branch treats every entry as a
		// plain resource but keeps the same timeout rule.
		if(classResolve ){
			// Entries are processed in array order, so with the limit enabled, anything near the
			// end of a long list may never be reached.
			for (int i = 0; i < res.length; i++) {
				// A working copy, so the name can be rewritten without changing the array entry
				// itself.
				String n=res[i];
				// The suffix test is case-sensitive, so a path ending in ".CLASS" would be fetched
				// with getResource instead of being loaded as a class.
				if(n.endsWith(".class")){
					// 6 is the length of ".class". For example, "nc/ui/uif2/LoginWarmup.class"
					// becomes "nc/ui/uif2/LoginWarmup".
					n=n.substring(0,n.length()-6);
					// replaceAll takes a regular expression, but "/" has no special meaning in
					// one, so every slash simply becomes a dot: "nc/ui/uif2/LoginWarmup" becomes
					// "nc.ui.uif2.LoginWarmup". Any "$" in an inner-class name would be left
					// unchanged.
					n=n.replaceAll("/", ".");
					// Any Throwable from loadClass, whether ClassNotFoundException or an error
					// such as NoClassDefFoundError, is caught and dropped without logging. One bad
					// entry therefore never stops the rest of the list.
					try{
						// The returned Class is discarded; making the loader load it once is the
						// whole purpose of the call.
						loader.loadClass(n);
					}catch(Throwable t){
						//ClassNotFoundException/new NoClassDefFoundError... 不让退出
					}
				}else{
					// The returned URL is ignored, and a resource that is not found produces no
					// error here. Unlike loadClass above, an exception thrown by getResource is
					// not caught, so it would end the loop and reach main.
					loader.getResource(res[i]);
				}
				// Checked after each entry, using a strict greater-than: a total of exactly 300000
				// ms continues, while 300001 ms stops. Because the check runs only between
				// entries, one slow entry is never interrupted. For example, a load that starts at
				// 299000 ms and takes 6000 ms ends the loop at about 305000 ms.
				if(needTimeout && (System.currentTimeMillis()-now)>timeout){break;}
			}
		}else{
			// Used when classResolve is false: the same in-order walk over the list, with no name
			// conversion.
			for (int i = 0; i < res.length; i++) {
				// ".class" entries are also fetched here as raw resource paths, so no class gets
				// loaded on this branch.
				loader.getResource(res[i]);
				// The same budget rule as the class-loading branch: checked after each entry and
				// applied only when uclient is exactly "true".
				if(needTimeout && (System.currentTimeMillis()-now)>timeout){break;}
			}
		}
	}
}
