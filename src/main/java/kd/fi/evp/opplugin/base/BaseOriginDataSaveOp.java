/*
 * Implements the save operation for original-data entities: it validates rows, fills ids, audit
 * fields and periods, uploads attached files to the file service, and writes an operation log row.
 * The platform calls the hooks in order: initialize, the validator,
 * beforeExecuteOperationTransaction, afterExecuteOperationTransaction, then onReturnOperation.
 * These hooks share state only through the operation option variables ishandle, opdate, opdesc and
 * batchcode. The entity key picks the branch. evp_voucher rows get a period and go straight into
 * the pool. evp_bkrs statements get dates and a regenerated XBRL file. Other entities take voucher
 * data from a linked voucher and have their attachment URL list rebuilt.
 */
package kd.fi.evp.opplugin.base;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.evp.common.constant.enums.DataFromType;
import kd.fi.evp.common.util.AccountingSysUtil;
import kd.fi.evp.common.util.BuildFileUtils;
import kd.fi.evp.common.util.DateFomatUtils;
import kd.fi.evp.common.util.EVoucherModel;
import kd.fi.evp.common.util.FileUtils;
import kd.fi.evp.entity.Attach;

import org.apache.commons.io.FilenameUtils;

/**
 * Each hook reads the entity name from billEntityType, so one plugin serves several entity types;
 * option variables set in earlier hooks must exist before the later hooks read them.
 */
public class BaseOriginDataSaveOp extends AbstractOperationServicePlugIn{
	
	private static Log logger = LogFactory.getLog(BaseOriginDataSaveOp.class);
	
	/**
	 * Option key holding a DataFromType value. initialize sets it to API, and the validator sets
	 * it to ADD only when it is not already present; later hooks branch on it.
	 */
	private final static String ISHANDLE="ishandle";
	private final static String ID="id";
	private final static String ISINTOPOOL="isintopool";
	private final static String BASETEXT_TAG="basetext_tag";
	private final static String FILENAME="filename";
	private final static String FILEURL_TAG="fileurl_tag";
	private final static String FILEURL="fileurl";
	private final static String SOURCEXBRL="sourcexbrl";
	private final static String ISDELETE="isdelete";
	private final static String CREATEDATE="createdate";
	private final static String INTOPOOLDATE="intopooldate";
	private final static String CREATOR="creator";
	private final static String SEQNO="seqno";
	private final static String ORIGINSYS="originsys";
	private final static String BILLID="billid";
	private final static String VOUCHERID="voucherid";
	private final static String OPERATOR="operator";
	private final static String XBRLURL="xbrlurl";
	private final static String ORG="org";
	private final static String BOOKTYPE="booktype";
	private final static String PERIODTYPE="periodtype";
	private final static String BOOKDATE="bookdate";
	private final static String PERIOD="period";
	private final static String BILLNO="billno";
	
	

	
	 /**
	  * Adds these fields to the loaded data so that the validator and the transaction hooks can
	  * read and write them on every entity.
	  */
	 @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add(BASETEXT_TAG);
        e.getFieldKeys().add(FILENAME);
        e.getFieldKeys().add(FILEURL);
        e.getFieldKeys().add(FILEURL_TAG);
        e.getFieldKeys().add(ISINTOPOOL);
        e.getFieldKeys().add(ISDELETE);
        e.getFieldKeys().add(CREATEDATE);
        e.getFieldKeys().add(CREATOR);
        e.getFieldKeys().add(SEQNO);
        e.getFieldKeys().add(BASETEXT_TAG);
        e.getFieldKeys().add(ORIGINSYS);
        e.getFieldKeys().add(BILLID);
        e.getFieldKeys().add(VOUCHERID);
        e.getFieldKeys().add(ORG);
        e.getFieldKeys().add(BOOKTYPE);
        e.getFieldKeys().add(PERIODTYPE);
        e.getFieldKeys().add(BOOKDATE);
        e.getFieldKeys().add(PERIOD);
        e.getFieldKeys().add(BILLNO);
        e.getFieldKeys().add(SOURCEXBRL);
        // The XBRL name and its base64 payload (the _tag field) are read in
        // beforeExecuteOperationTransaction when no sourcexbrl URL was given.
        e.getFieldKeys().add("sourcexbrldata");
        e.getFieldKeys().add("sourcexbrldata"+"_tag");
    }
    
    @Override
    public void initialize(InitOperationArgs e) {
        // Besides ishandle, this hook stores the start time as a "yyyy-MM-dd HH:mm:ss" string in
        // opdate, which onReturnOperation parses back with the same pattern.
        super.initialize(e);
        // 如果是apicontext模式
        if(ServiceApiContext.getContext() != null) {
            getOption().setVariableValue(ISHANDLE, DataFromType.API.getValue());
        }
        // 保存时的时间
        getOption().setVariableValue("opdate", DateFomatUtils.format(new Date(),"yyyy-MM-dd HH:mm:ss"));
    }
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Registers one anonymous validator. It records batch-level option variables once, then
		// checks each entity; any error it adds keeps that entity out of the save.
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				// 保存的数据有哪些
				if (e.getDataEntities().length > 0) {
					// Defaults the source to manual entry. Because the check uses
					// containsVariable, an API value set earlier is kept.
					if (!getOption().containsVariable("ishandle")) {
						getOption().setVariableValue("ishandle", DataFromType.ADD.getValue());
					}
					// The batchcode and the add/update choice come from the first entity only, so
					// the whole batch is logged as one kind of operation.
					DynamicObject firstRow = e.getDataEntities()[0];
					boolean fromDatabase = firstRow.getDataEntityState().getFromDatabase();
					String batchcode = firstRow.getString("batchcode");
					getOption().setVariableValue("batchcode", batchcode);
					if (fromDatabase) {
						// 修改
						getOption().setVariableValue("opdesc", "update");
					} else {
						getOption().setVariableValue("opdesc", "add");
					}
				}
				// The entity key must match an enabled evp_elevouchertype number. When the lookup
				// returns null, every entity gets the "type disabled" error and skips the other
				// checks.
				String entity = getEntityKey();
				// 当前的电子凭证类型
				DynamicObject ticketType = BusinessDataServiceHelper.loadSingleFromCache("evp_elevouchertype", "id",
						new QFilter[] { new QFilter("number", "=", entity),
								new QFilter("enable", "=", true) });
				for (ExtendedDataEntity dataEntity : dataEntities) {

					if (ticketType == null) {
						addErrorMessage(dataEntity, ResManager.loadKDString(
								"无法保存，此电子凭证类型已禁用，请先到基础配置中启用，再进行保存。",
								"BaseOriginDataSaveOp_13", "fi-evp-common", new Object[0]));
						continue;
					}
					
					// billno is copied from billid before any check, so even rejected rows carry
					// it.
					dataEntity.getDataEntity().set("billno",dataEntity.getDataEntity().getString(BILLID));
					boolean isdelete = dataEntity.getDataEntity().getBoolean("isdelete");
					// A row loaded from the database, not deleted, and not from manual entry is
					// rejected. For example, an API save of an existing row fails here, while a
					// manual edit passes.
					boolean frombase = dataEntity.getDataEntity().getDataEntityState().getFromDatabase();

					// 非手动录入的数据不能修改
					if (frombase && !isdelete
							&& !DataFromType.ADD.getValue().equals(getOption().getVariableValue("ishandle"))) {
						addMessage(dataEntity,
								ResManager.loadKDString("不支持修改数据。", "BaseOriginDataSaveOp_8",
										"fi-evp-common", new Object[0]),
								ErrorLevel.Error);
						continue;
					}
					
					// Vouchers need a valid account book and period. Other entities need a file
					// name when file content is sent, and evp_bkrs also needs a valid year and
					// month.
					if ("evp_voucher".equals(entity)) {
						checkVoucherParam(dataEntity);
					} else {
						
						if ("evp_bkrs".equals(entity)) {
							checkBkrsParam(dataEntity);
						}

						// 上传文件时必须填写文件名称
						String base64 = dataEntity.getDataEntity().getString(BASETEXT_TAG);
						// The file name is needed because beforeExecuteOperationTransaction passes
						// it to the upload when the base64 content is present.
						if (StringUtils.isNotBlank(base64)) {
							String filename = dataEntity.getDataEntity().getString(FILENAME);
							if (StringUtils.isBlank(filename)) {
								String mString = ResManager.loadKDString("请填写“文件名”。",
										"BaseOriginDataSaveOp_2", "fi-evp-common", new Object[0]);
								addMessage(dataEntity, mString, ErrorLevel.Error);
							}
						}
					}
				}
			}

			/**
			 * 校验evp_voucher实体数据
			 */
			private void checkVoucherParam(ExtendedDataEntity dataEntity) {
				// The organization and book type pick the gl_accountbook row. An API save must
				// yield a non-zero period from the book date. A non-API save only needs an account
				// book that has a period type.
				Long orgid = dataEntity.getDataEntity().getLong(ORG+"_id");
				Long booktypeid = dataEntity.getDataEntity().getLong(BOOKTYPE+"_id");
				QFilter orgF = new QFilter(ORG, "=", orgid);
				QFilter typeB = new QFilter("bookstype", "=", booktypeid);
				if (DataFromType.API.getValue().equals(getOption().getVariableValue("ishandle"))) {
					Long periodtypeid = dataEntity.getDataEntity().getLong(PERIODTYPE+"_id");
					Date bookdate = dataEntity.getDataEntity().getDate(BOOKDATE);
					String billid = dataEntity.getDataEntity().getString(BILLID);
					Long period = 0L;
					try {
						// A period type of zero means none was given, so it is taken from the
						// account book. Any exception here, such as a missing book or a bad date,
						// ends in the "illegal book date" error.
						if (periodtypeid == 0L) {
							DynamicObject dyn = QueryServiceHelper.queryOne("gl_accountbook",
									"id,curperiod,periodtype,startperiod", new QFilter[] { orgF, typeB });
							periodtypeid = dyn.getLong("periodtype");
							period = AccountingSysUtil.getPeriodByDate(periodtypeid, bookdate);
						} else {
							// 获取账期
							period = AccountingSysUtil.getPeriodByDate(periodtypeid, bookdate);
						}
						// getPeriodByDate returning null or 0 means the book date falls in no
						// period of that period type.
						if (period == null || period == 0L) {
							logger.error("voucher : {}, bookdate illegal {}", billid, bookdate);
							addMessage(dataEntity,
									ResManager.loadKDString("“记账日期”不合法，请检查。",
											"BaseOriginDataSaveOp_7", "fi-evp-common", new Object[0]),
									ErrorLevel.Error);
						}

					} catch (Exception e) {
						logger.error("voucher : {}, bookdate illegal {}", billid, e);
						addMessage(dataEntity, ResManager.loadKDString("“记账日期”不合法。",
								"BaseOriginDataSaveOp_6", "fi-evp-common", new Object[0]),
								ErrorLevel.Error);
					}

				} else {
					// Outside API mode the period is not checked here; it is computed later by
					// writePeriod when missing.
					DynamicObject dyn = QueryServiceHelper.queryOne("gl_accountbook",
							"id,curperiod,periodtype,startperiod", new QFilter[] { orgF, typeB });
					if (dyn == null || dyn.getLong("periodtype") == 0L) {
						String mString = ResManager.loadKDString("该账簿没有期间类型。",
								"BaseOriginDataSaveOp_9", "fi-evp-common", new Object[0]);
						addMessage(dataEntity, mString, ErrorLevel.Error);
					}
				}

			}

			/**
			 * 校验evp_bkrs数据
			 * @param dataEntity
			 */
			private void checkBkrsParam(ExtendedDataEntity dataEntity) {
				// 校验年份
				String year = dataEntity.getDataEntity().getString("reconyear");
				String month = dataEntity.getDataEntity().getString("reconmonth");
				// Pattern.matches needs the whole string to match, so "1234" passes while "12" or
				// "12345" fail.
				String regex = "\\d{4}";
				boolean matches = Pattern.matches(regex, year);
				if (!matches) {
					String mString = ResManager.loadKDString("请填写正确的对账单年份。",
							"BaseOriginDataSaveOp_4", "fi-evp-common", new Object[0]);
					addMessage(dataEntity, mString, ErrorLevel.Error);
				}
				try {

					// A non-numeric month throws NumberFormatException and reports the same
					// message as an out-of-range one. For example, "07" parses to 7 and passes,
					// while "13" fails.
					int imonth = Integer.parseInt(month);

					if (imonth > 12 || imonth < 1) {
						String mString = ResManager.loadKDString("请填写正确的“对账单月份”。",
								"BaseOriginDataSaveOp_5", "fi-evp-common", new Object[0]);
						addMessage(dataEntity, mString, ErrorLevel.Error);
					}
				} catch (Exception e2) {
					String mString = ResManager.loadKDString("请填写正确的“对账单月份”。",
							"BaseOriginDataSaveOp_5", "fi-evp-common", new Object[0]);
					addMessage(dataEntity, mString, ErrorLevel.Error);
				}

			}
		});
		// The platform's own validators are added after the custom one.
		super.onAddValidators(e);
	}

	/**
	 * Writes one evp_oridata_log row for the whole batch. Any Throwable is caught and logged, so a
	 * failure here does not change the operation result already returned.
	 */
	@Override
	public void onReturnOperation(ReturnOperationArgs e) {
		super.onReturnOperation(e);
		try {
			OperationResult operationResult = e.getOperationResult();
			List<Object> successPkIds = operationResult.getSuccessPkIds();
			MainEntityType logEntityType = MetadataServiceHelper
					.getDataEntityType("evp_oridata_log");
			DynamicObject logEntity = new DynamicObject(logEntityType);
			logEntity.set("username", RequestContext.get().getUserName());
			logEntity.set("opname",
					ResManager.loadKDString("保存", "BaseOriginDataSaveOp_1",
							"fi-evp-common", new Object[0]));
			// opdesc and batchcode come from the validator. They stay null if the validator saw no
			// entities.
			String opdesc = getOption().getVariableValue("opdesc");
			logEntity.set("opdesc", opdesc);
			String opdate = getOption().getVariableValue("opdate");
			Date opDate = DateFomatUtils.stringToDate(opdate, "yyyy-MM-dd HH:mm:ss");
			logEntity.set("opdate", opDate);
			logEntity.set("endtime", new Date());
			// recordcnt is the number of bills submitted and successcnt the number of saved
			// primary keys. For example, 5 submitted and 3 saved give 5 and 3.
			logEntity.set("recordcnt", operationResult.getBillCount());
			logEntity.set("successcnt", successPkIds.size());
			logEntity.set("entitynumber", billEntityType.getName());
			logEntity.set("entityname", billEntityType.getDisplayName().getLocaleValue());
			String batchcode = getOption().getVariableValue("batchcode");
			logEntity.set("batchcode", batchcode);
			if (operationResult.isSuccess()) {
				logEntity.set("status", "1");
			} else {
				logEntity.set("status", "0");
				List<IOperateInfo> errorList = operationResult.getAllErrorOrValidateInfo();
				// Errors are grouped per bill primary key. Each group becomes "billId=" plus the
				// first message's title, a colon and all the messages joined with no separator.
				// For example, two messages on bill T give "billId=T:m1m2".
				Map<Object, List<IOperateInfo>> billErrorGroup = errorList.stream()
						.collect(Collectors.groupingBy(IOperateInfo::getPkValue));
				//汇总每张单据的错误信息
				List<String> errorInfos = new ArrayList<>(billErrorGroup.size());
				for (Map.Entry<Object, List<IOperateInfo>> billErrorList : billErrorGroup.entrySet()) {
					List<IOperateInfo> bills = billErrorList.getValue();
					if (bills == null || bills.size() == 0) {
						continue;
					}
					StringBuilder errorBuilder = new StringBuilder();
					String billTitle = bills.get(0).getTitle();
					errorBuilder.append("billId=").append(billTitle).append(":");
					for (IOperateInfo opInfo : billErrorList.getValue()) {
						errorBuilder.append(opInfo.getMessage());
					}
					errorInfos.add(errorBuilder.toString());

				}
				String join = String.join("\r\n", errorInfos);
				// Groups are separated by CRLF, and the whole text is cut to its first 1000
				// characters to fit the errmsg field.
				join = join.length() > 1000 ? join.substring(0, 1000) : join;
				logEntity.set("errmsg", join);
			}
			// The log row goes through LogORM, not SaveServiceHelper.
			LogORM.create().insert(Collections.singletonList(logEntity));
		} catch (Throwable ex) {
			logger.error("日志记录失败", ex);
		}
		
	}
	/**
	 * Runs inside the save transaction, before the data is written. It fills keys and audit fields
	 * and uploads inline or URL-referenced files, so that the saved row already holds file-service
	 * URLs.
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dyns = e.getDataEntities();

		Date date = new Date();
		long uid = UserServiceHelper.getCurrentUserId();
		// isadd comes from the validator's opdesc. Only a new manual batch gets fresh ids below.
		boolean isadd = "add".equals(getOption().getVariableValue("opdesc"));
		
		// Linked vouchers are loaded in one query up front, keyed by billid, instead of one query
		// per row.
		Map<String,DynamicObject> voucherNos = getVoucherFields(dyns);
		
		for (DynamicObject dynamicObject : dyns) {
			// A new manual row gets one global id, used as both its primary key and its billid.
			if (DataFromType.ADD.getValue().equals(getOption().getVariableValue(ISHANDLE)) && isadd) {
				Long id = DBServiceHelper.genGlobalLongId();
				dynamicObject.set(ID, id);
				dynamicObject.set(BILLID, id);
			}
			// billno mirrors billid, and the audit fields and the isdelete and isintopool flags
			// are reset on every save.
			dynamicObject.set(BILLNO, dynamicObject.get(BILLID));
			dynamicObject.set(ISDELETE, "0");
			dynamicObject.set(CREATEDATE, date);
			dynamicObject.set("creator_id", uid);
			dynamicObject.set(ISINTOPOOL, "0");
			// Vouchers go into the pool at once, with the current user as operator, and are
			// numbered by voucherno. The period is computed only when it is missing.
			if ("evp_voucher".equals(billEntityType.getName())) {
				dynamicObject.set(ISINTOPOOL, "1");
				dynamicObject.set(INTOPOOLDATE, date);
				dynamicObject.set(OPERATOR+"_id", uid);
				dynamicObject.set("creator_id", uid);
				dynamicObject.set(BILLNO, dynamicObject.getString("voucherno"));
				if (dynamicObject.get(PERIOD) == null
						|| dynamicObject.getLong(PERIOD+"_id") == 0L) {
					writePeriod(dynamicObject);
				}
			} else {
			  // 对账单
				if ("evp_bkrs".equals(billEntityType.getName())) {
					// This fills recondate, bookdate and the audit fields for every entity in the
					// array, not just the current one.
					buildrecondate(e.getDataEntities());
				} else {
					// A non-empty voucherid that matches a non-deleted voucher copies that
					// voucher's number and period onto this row.
					String voucherid = dynamicObject.getString(VOUCHERID);
					if(StringUtils.isNotEmpty(voucherid)) {
						DynamicObject vDyn = voucherNos.get(voucherid);
						if (vDyn != null) {
							dynamicObject.set("voucherno", vDyn.getString("voucherno"));
							dynamicObject.set("period_id", vDyn.getLong("period"));
						}
					}
				}
				String base64 = dynamicObject.getString(BASETEXT_TAG);
				String filename = dynamicObject.getString(FILENAME);
				String originsys = dynamicObject.getString(ORIGINSYS);
				String billid = dynamicObject.getString(BILLID);
				if (StringUtils.isNotBlank(base64)) {
					// A data-URI style value keeps only the text after the first comma. For
					// example, "prefix,payload" becomes "payload".
					if (base64.contains(",")) {
						base64 = base64.split(",")[1];
					}
					byte[] bytes = FileUtils.Base64toByte(base64);
					// 上传到文件服务器
					String url = FileUtils.uploadOriFile(bytes, dynamicObject.getString(ID), billEntityType.getName(),
							FilenameUtils.getName(filename), originsys, billid);
					// The uploaded file's URL goes into fileurl_tag, keyed by this row's id,
					// entity name, origin system and billid.
					dynamicObject.set(FILEURL_TAG, url);

				} else {
					// 手动录入模式不处理文件地址
					if (!DataFromType.ADD.getValue().equals(getOption().getVariableValue("ishandle"))) {
						writeFileUrl(dynamicObject, FILEURL);
					}
				}
				// evp_bkrs is skipped because its XBRL is generated after the transaction. A given
				// sourcexbrl URL is re-uploaded; otherwise an inline XBRL with both a name and
				// content is uploaded and its URL stored in sourcexbrl.
				if (!"evp_bkrs".equals(billEntityType.getName())) {
					String sourceXbrlUrl = dynamicObject.getString(SOURCEXBRL);
					if(StringUtils.isNotEmpty(sourceXbrlUrl)) {
						writeFileUrl(dynamicObject, SOURCEXBRL);
					}else {
						String sourceXbrlName = dynamicObject.getString("sourcexbrldata");
						String fileTag = dynamicObject.getString("sourcexbrldata" + "_tag");
						if(StringUtils.isNotEmpty(sourceXbrlName) && StringUtils.isNotEmpty(fileTag)){
							if (fileTag.contains(",")) {
								fileTag = fileTag.split(",")[1];
							}
							byte[] bytes = FileUtils.Base64toByte(fileTag);
							// 上传到文件服务器
							String url = FileUtils.uploadOriFile(bytes, dynamicObject.getString(ID), billEntityType.getName(),
									FilenameUtils.getName(sourceXbrlName), originsys, billid);
							dynamicObject.set("sourcexbrl", url);
							
						}
					}
					
				}
			}
			
		}
	}
	
	
	/**
	 * Only delegates to the base class.
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
	}
	
	/**
	 * Runs after the save transaction, so each change made here needs its own
	 * SaveServiceHelper.update. evp_bkrs gets a regenerated XBRL, and manual non-voucher rows get
	 * fileurl_tag rebuilt from their attachments.
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		if ("evp_bkrs".equals(billEntityType.getName())) {
			writeBkrsXbrl(e.getDataEntities());
		}
		if (DataFromType.ADD.getValue().equals(getOption().getVariableValue(ISHANDLE))) {
			if (!"evp_voucher".equals(billEntityType.getName())) {
				DynamicObject[] dyns = e.getDataEntities();
				List<Long> ids = new ArrayList<>(16);
				List<String> xbrls = new ArrayList<>(16);
				for (DynamicObject dynamicObject : dyns) {
					Long id = dynamicObject.getLong(ID);
					ids.add(id);
					// The xbrlurl values are collected so that generated XBRL files can be left
					// out of the attachment list below.
					xbrls.add(dynamicObject.getString(XBRLURL));
				}

				// 根据id和entityname带出附件
				Map<Long, List<Attach>> attachmap = FileUtils.getIdAndAttacheFiles(billEntityType.getName(),
						new HashSet<Long>(ids));
				// 将附件赋值给数据包
				for (DynamicObject dynamicObject : dyns) {
					Long id = dynamicObject.getLong(ID);

					if (attachmap.containsKey(id)) {
						List<Attach> attachs = attachmap.get(id);
						//去除生成的XBRL
						attachs.removeIf(attach->xbrls.contains(attach.getUrl()));
						StringBuilder fileBuilder = new StringBuilder();
						for (Attach attach : attachs) {
							fileBuilder.append(attach.getUrl()).append(";");
						}
						if (StringUtils.isNotBlank(fileBuilder)) {
							// The trailing ";" is dropped. When no attachment is left, fileurl_tag
							// keeps its earlier value.
							dynamicObject.set(FILEURL_TAG, fileBuilder.substring(0, fileBuilder.length() - 1));
						}
					}
				}
				SaveServiceHelper.update(dyns);
			}
		}
	}

	/**
	 * 生成并上传对账单xbrl
	 * @param dataEntities
	 */
	private void writeBkrsXbrl(DynamicObject[] dataEntities) {
		List<DynamicObject> dyns = Arrays.asList(dataEntities);
		Date date = new Date();
		Set<Object> sourceIds = dyns.stream().map(o -> o.get(BILLID)).collect(Collectors.toSet());
		List<String> oldxbrlurls = dyns.stream().map(o -> o.getString(XBRLURL)).collect(Collectors.toList());
		QFilter qFilter2 = new QFilter("fbilltype", "=", "evp_bkrs");
		qFilter2.and(new QFilter("ffileid", "in", oldxbrlurls));
		// Returns one JSON object per billid. The loop below reads it by the same billid value.
		Map<Object, JSONObject> returnJson = BuildFileUtils.getInvoiceJson("evp_bkrs", sourceIds);
		//删除原有的xbrl文件
		try (TXHandle txHandle = TX.requiresNew("kd.fi.evp.opplugin.base.BaseOriginDataSaveOp.writeBkrsXbrl");) {
			try {
				DeleteServiceHelper.delete("bos_attachment", new QFilter[] { qFilter2 });
				FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
				// Each file-service delete failure is logged and skipped, so one missing file does
				// not stop the others.
				for (String string : oldxbrlurls) {
					try {
						//删除附件记录，再删除文件服务器
						attachmentFileService.delete(string);
					} catch (Exception e2) {
						logger.error(e2);
					}
				}

			} catch (Exception err) {
				// 1.标记回滚
				txHandle.markRollback();
				throw err;
			}
		}
		
		//重新生成并上传新xbrl文件
		for (DynamicObject dynamicObject : dataEntities) {
			// 1.获取json数据
			Object billid = dynamicObject.get(BILLID);

			JSONObject json = returnJson.get(billid);
			// json转成xbrl
			String ticketType = (String) EVoucherModel.TICKETTYPEMAP.get("evp_bkrs");
			// The ticket type for evp_bkrs picks the XBRL layout and is also used to build the
			// uploaded file name.
			byte[] xbrlbytes = BuildFileUtils.json2Xbrl(json.toJSONString(), ticketType);
			// 上传xbrl到文件服务器
			String xbrlurl = FileUtils.uploadFile(xbrlbytes, dynamicObject.getString(ID), "evp_bkrs",
					EVoucherModel.createXBRLFilename(ticketType, json));
			// A regenerated statement is marked as in the pool, stamped with the time and the
			// current user, and given its new XBRL URL.
			dynamicObject.set(ISINTOPOOL, "1");
			dynamicObject.set(INTOPOOLDATE, date);
			dynamicObject.set(OPERATOR, UserServiceHelper.getCurrentUserId());
			dynamicObject.set(XBRLURL, xbrlurl);

		}

		SaveServiceHelper.update(dataEntities);

	}

	/**
	 * 读取账期并写入dynamicObject
	 * @param dynamicObject
	 */
	private void writePeriod(DynamicObject dynamicObject) {
		// 查询缺省账期
		Long orgid = dynamicObject.getLong(ORG + "_id");
		// When no period type is set, it is read from the cached gl_accountbook for the org and
		// book type. Both periodtype_id and period_id are then written.
		Long booktypeid = dynamicObject.getLong(BOOKTYPE + "_id");
		Long periodtypeid = dynamicObject.getLong(PERIODTYPE + "_id");
		Date bookdate = dynamicObject.getDate(BOOKDATE);
		Long period = 0L;
		if (periodtypeid == 0L) {
			QFilter orgF = new QFilter(ORG, "=", orgid);
			QFilter typeB = new QFilter("bookstype", "=", booktypeid);
			DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook",
					new QFilter[] { orgF, typeB });
			periodtypeid = dyn.getDynamicObject(PERIODTYPE).getLong("id");
			period = AccountingSysUtil.getPeriodByDate(periodtypeid, bookdate);
		} else {
			// 获取账期
			period = AccountingSysUtil.getPeriodByDate(periodtypeid, bookdate);
		}
		dynamicObject.set("periodtype_id", periodtypeid);
		dynamicObject.set("period_id", period);
	}

	/**
	 * 处理对账单的信息
	 * @param dyns
	 */
	private void buildrecondate(DynamicObject[] dyns) {
		// For example, reconyear "1234" and reconmonth "07" give "123407", parsed with pattern
		// yyyyMM. The same date fills both recondate and bookdate.
		Date date = new Date();
		Long uid = UserServiceHelper.getCurrentUserId();
		for (DynamicObject dynamicObject : dyns) {
			String year = dynamicObject.getString("reconyear");
			String month = dynamicObject.getString("reconmonth");
			dynamicObject.set("recondate", DateFomatUtils.stringToDate(year + month, "yyyyMM"));
			dynamicObject.set("bookdate", DateFomatUtils.stringToDate(year + month, "yyyyMM"));
			dynamicObject.set(ISDELETE, "0");
			dynamicObject.set(CREATEDATE, date);
			dynamicObject.set("creator_id", uid);
		}
	}
	
	/**
	 * 根据文件url上传附件，并回写文件地址和文件名称
	 * @param dynamicObject
	 * @param handleFileKey
	 */
	private void writeFileUrl(DynamicObject dynamicObject,String handleFileKey) {
		// Handles a ";"-separated URL list in three ways: http links are downloaded and uploaded,
		// file ids already in bos_attachment get a new attachment record for this row, and other
		// values are downloaded and uploaded. The results become a ";"-joined URL list and a
		// "-----"-joined name list.
		Date date = new Date();
		
		String originsys = dynamicObject.getString("originsys"+"_id");
		String billid = dynamicObject.getString(BILLID);
		String fileurl = dynamicObject.getString(handleFileKey);
		
		// The id must exist before the uploads, because it is passed as the owner of each stored
		// file.
		if (dynamicObject.getLong(ID) == 0L) {
			dynamicObject.set(ID,DBServiceHelper.genGlobalLongId());
		}
		byte[] bytes = null;
		if (StringUtils.isNotBlank(fileurl)) {
			StringBuilder urlBuild = new StringBuilder();
			StringBuilder nameBuild = new StringBuilder();
			List<String> fileurls = Arrays.asList(fileurl.split(";"));
			// 根据ffileid,判断附件存不存在
			QFilter qFilter = new QFilter("ffileid", "in", fileurls);
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_attachment",
					"fattachmentname,fextname,fcreatemen,fcreatetime,fattachmentsize,finterid,fbilltype,ffileid,fattachmentpanel,id",
					qFilter.toArray());

			Map<String, DynamicObject> existMap = new HashMap<>(16);
			for (DynamicObject o : dynamicObjects) {
				existMap.put(o.getString("ffileid"),o);
			}
			logger.info("origin fileurl:{}", fileurls);
			for (String url : fileurls) {
				// bytes is reset on each pass, so a failed download is skipped instead of
				// re-uploading the previous file.
				bytes = null;
				// startsWith("http") also matches https URLs.
				if (url.startsWith("http")) {
					// 下载文件
					try {
						bytes = FileUtils.downLoadAnyUrl(url);
					} catch (IOException ioe) {
						logger.error(ioe);
					}
					String fileName = getFileName(url);
					if (bytes != null) {
						String attachurl = FileUtils.uploadOriFile(bytes, dynamicObject.getString(ID),
								billEntityType.getName(), fileName, originsys, billid);
						urlBuild.append(attachurl).append(";");
						nameBuild.append(fileName).append("-----");
					}
				} else {

					//判断fileurl有没有已存在的附件id，如果有，直接存入urlBuild
					//bos_attachment表也要存一份
					if (existMap.containsKey(url)) {
						DynamicObject dyn = existMap.get(url);
						MainEntityType type = EntityMetadataCache
								.getDataEntityType("bos_attachment");
						DynamicObject temp = type.createInstance();
						// The copied attachment record is saved in its own transaction. A failure
						// marks it for rollback and rethrows, which ends the whole save.
						try (TXHandle txHandle = TX.requiresNew(
								"kd.fi.evp.opplugin.base.BaseOriginDataSaveOp");) {
							try {

								temp.set("fattachmentname", dyn.getString("fattachmentname"));
								temp.set("fextname", dyn.getString("fextname"));
								temp.set("fnumber", AttachmentServiceHelper.generateUid());
								temp.set("fcreatemen", UserServiceHelper.getCurrentUserId());
								temp.set("fcreatetime", date);
								temp.set("fattachmentsize", dyn.getString("fattachmentsize"));
								temp.set("finterid", dynamicObject.getString(ID));
								temp.set("fbilltype", billEntityType.getName());
								temp.set("ffileid", dyn.getString("ffileid"));
								temp.set("fattachmentpanel", "attachmentpanel");
								temp.set("id", DBServiceHelper.genGlobalLongId());
								SaveServiceHelper.save(new DynamicObject[] { temp });
								// 获取文件的真实路径
								FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
								String realurl = attachmentFileService.getFileServiceExt()
										.getRealPath(dyn.getString("ffileid"));
								// An existing file id is reused as the URL without a new upload.
								// Its display name comes from the real storage path.
								urlBuild.append(dyn.getString("ffileid")).append(";");
								nameBuild.append(FilenameUtils.getName(realurl)).append("-----");

							} catch (Exception ex) {
								logger.error(ex);
								txHandle.markRollback();
								throw ex;
							}
						}
					} else {
						try {
							bytes = FileUtils.downLoadHttpsFile(url);
						} catch (IOException io) {
							logger.error(io);
						}
						if (bytes != null) {
							FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();

							String realurl = attachmentFileService.getFileServiceExt().getRealPath(url);
							String attachurl = FileUtils.uploadOriFile(bytes, dynamicObject.getString(ID),
									billEntityType.getName(), FilenameUtils.getName(realurl), originsys, billid);
							logger.info("realurl:{}",
									attachmentFileService.getFileServiceExt().getRealPath(attachurl));
							urlBuild.append(attachurl).append(";");
							nameBuild.append(FilenameUtils.getName(realurl)).append("-----");
						}

					}

				}
			}

			// 去掉末尾的;和-----
			String finalurl = StringUtils.removeEnd(urlBuild.toString(), ";");
			String finalfilename = StringUtils.removeEnd(nameBuild.toString(), "-----");
			logger.info("finalurl:{}, finalfilename:{}", finalurl, finalfilename);
			if (finalfilename.length() > 2000) {
				finalfilename = finalfilename.substring(0, 2000);
			}
			//将对应的值写回dyn
			if (FILEURL.equals(handleFileKey)) {
				dynamicObject.set(FILEURL, "");
				dynamicObject.set(FILEURL_TAG, finalurl);
				dynamicObject.set(FILENAME, finalfilename);
			} else {
				dynamicObject.set(SOURCEXBRL, finalurl);
			}

		}
		
	}
	
	// 根据下载的url解析获得文件名
	private String getFileName(String urlStr) {
		// Starts from the last path segment. For http URLs, a filename in the content-disposition
		// header replaces it. For example, 'attachment; filename="a b.pdf"' gives "a b.pdf"; on
		// any exception the path name is kept.
		String fileName = FilenameUtils.getName(urlStr);
		// 无后缀可能需要走这里通过http获取后缀
		if (urlStr.startsWith("http")) {
			try {
				URL url = new URL(urlStr);
				URLConnection urlConnection = url.openConnection();
				// 从响应头content-disposition中正则匹配文件名
				Pattern pattern = Pattern.compile(".*filename=\"?([^\"]+)\"?.*$");
				Matcher matcher = pattern.matcher(urlConnection.getHeaderField("content-disposition"));
				if (matcher.matches()) {
					fileName = matcher.group(1);
					logger.info(String.format(ResManager.loadKDString("正则匹配到的文件名：%1$s。",
							"BaseOriginDataSaveOp_10", "fi-evp-common", new Object[0]), fileName));
				}
			} catch (Exception e) {
				logger.error(String.format(ResManager.loadKDString("通过http开头的地址获取文件名失败，URL：%1$s。",
						"BaseOriginDataSaveOp_12", "fi-evp-common", new Object[0]), urlStr), e);
			}
		}
		// 由于链接中的汉字会被编码，故要将链接中的汉字对应的编码给解码回来
		try {
			// URLDecoder turns "a%20b.pdf" into "a b.pdf". It also turns "+" into a space.
			fileName = URLDecoder.decode(fileName, "utf-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("解码异常", e);
		}

		// Only the last 200 characters are kept, which preserves the extension of a long name.
		return StringUtils.right(fileName, 200);
	}
	
	/**
	 * Blank voucher ids are dropped, and the query runs only when some id is left; otherwise the
	 * map is empty. Non-deleted evp_voucher rows are keyed by billid, so duplicates keep the last
	 * one returned.
	 */
	private Map<String, DynamicObject> getVoucherFields(DynamicObject[] dyns) {
		Map<String, DynamicObject> returnMap = new HashMap<>(16);
		List<String> voucherids = Arrays.asList(dyns).stream().map(dyn -> dyn.getString("voucherid"))
				.collect(Collectors.toList());
		voucherids.removeIf(voucherid -> StringUtils.isEmpty(voucherid));
		QFilter qFilter = new QFilter("billid", "in", voucherids);
		qFilter.and(new QFilter("isdelete", "=", "0"));
		if (voucherids.size() > 0) {
			DynamicObjectCollection voucherDyns = QueryServiceHelper.query(
					"evp_voucher", "billid, voucherno, period", qFilter.toArray());
			for (DynamicObject voucherDyn : voucherDyns) {
				returnMap.put(voucherDyn.getString("billid"), voucherDyn);
			}
		}

		return returnMap;

	}

}
