/*
 * Builds UPnP XML documents as strings from CyberGarage Node trees. getActionBody makes SOAP
 * request bodies for rendering-control and AV-transport query actions. createScpdString makes a
 * service description with a product-info action and a purchase action. createScpdString gets its
 * action list from createArgumentTag and its state table from createStateVariableTag. Both public
 * methods put the same UTF-8 XML declaration before the serialized tree and share no state, so
 * they can be called in any order.
 */
package com.torsazo.itv.lib.dlna.util;

import org.cybergarage.soap.SOAP;
import org.cybergarage.xml.Node;

public class DlnaXmlUtils {
	/**
	 * Action codes for getActionBody; values below POSITION go to RenderingControl and the others
	 * to AVTransport, so the numeric order of these constants matters.
	 */
	public static final int MUTE = 1;
	public static final int VOLUME = 2;
	public static final int POSITION = 3;
	public static final int MEDIA_INFO = 4;
	public static final int TRANSPORT_INFO = 5;

	/**
	 * 获取http body体
	 * @param type 需要获取的action类型，参见
	 *   当前类中的MUTE,VOLUME,POSITION,MEDIA_INFO,TRANSPORT_INFO;
	 * @return http的body体
	 */
	public static String getActionBody(int type) {
		// The envelope's first child is taken as the Body element, and the action element is
		// appended to it further down.
		Node envNode = SOAP.createEnvelopeBodyNode();
		Node bodyNode = envNode.getNode(0);
		Node getNode = new Node();
		Node instanceNode = new Node("InstanceID");
		// InstanceID is fixed at 0 for every request built here.
		instanceNode.setValue("0");
		// Example: VOLUME (2) is below POSITION (3), so it gives u:GetVolume in the
		// RenderingControl namespace with InstanceID 0 and Channel Master.
		if (type < POSITION) {
			if (type == MUTE) {
				getNode.setName("u:GetMute");
			} else {
				getNode.setName("u:GetVolume");
			}
			getNode.setAttribute("xmlns:u",
					"urn:schemas-upnp-org:service:RenderingControl:1");
			Node channelNode = new Node("Channel");
			channelNode.setValue("Master");
			getNode.addNode(instanceNode);
			getNode.addNode(channelNode);
		} else {
			// From POSITION on, the request targets the AVTransport namespace and carries only
			// InstanceID, with no Channel.
			if (type == POSITION) {
				getNode.setName("u:GetPositionInfo");
			} else if (type == MEDIA_INFO) {
				getNode.setName("u:GetMediaInfo");
			} else if (type == TRANSPORT_INFO) {
				getNode.setName("u:GetTransportInfo");
			}
			getNode.setAttribute("xmlns:u",
					"urn:schemas-upnp-org:service:AVTransport:1");
			getNode.addNode(instanceNode);
		}
		bodyNode.addNode(getNode);

		// The returned body is the XML declaration, a newline, then the serialized envelope.
		String conStr = "";
		conStr += "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		conStr += "\n";
		conStr += envNode.toString();
		return conStr;
	}

	/**
	 * 创建<argument>节点
	 */
	private static Node createArgumentTag(String name, String direction,
			String relatedStateVariable) {
		// Children are written in the order name, direction, relatedStateVariable; in
		// createScpdString each relatedStateVariable names an entry of the serviceStateTable.
		Node argument = new Node("argument");
		Node argumentNameNode = new Node("name");
		argumentNameNode.setValue(name);
		Node directionNode = new Node("direction");
		directionNode.setValue(direction);
		Node relatedStateVariableNode = new Node("relatedStateVariable");
		relatedStateVariableNode.setValue(relatedStateVariable);
		argument.addNode(argumentNameNode);
		argument.addNode(directionNode);
		argument.addNode(relatedStateVariableNode);
		return argument;
	}

	/**
	 * 创建<stateVariable>节点
	 * @param name 节点名
	 * @param dataType 数据类型
	 * @param defaultValue 默认值，或者可以为null
	 * @param allowedValueList 允许的值， 或者可以为null
	 */
	private static Node createStateVariableTag(String name, String dataType,
			String defaultValue, String[] allowedValueList) {
		Node stateVariable = new Node("stateVariable");
		// Every variable built here is declared as not evented.
		stateVariable.setAttribute("sendEvents", "no");
		Node nameNode = new Node("name");
		nameNode.setValue(name);
		stateVariable.addNode(nameNode);
		Node dataTypeNode = new Node("dataType");
		// Only A_ARG_TYPE_Products gets a type attribute on its dataType element, pointing at its
		// product schema.
		if (name.equals("A_ARG_TYPE_Products")) {
			dataTypeNode.setAttribute("type",
					"urn:CTC:X-CTC_Subscribe:Products");
		}
		dataTypeNode.setValue(dataType);
		stateVariable.addNode(dataTypeNode);
		// A null or empty default omits the defaultValue element, so the many "" defaults passed
		// by createScpdString produce no default at all.
		if (!isEmpty(defaultValue)) {
			Node defaultValueNode = new Node("defaultValue");
			defaultValueNode.setValue(defaultValue);
			stateVariable.addNode(defaultValueNode);
		}
		// allowValueList
		if (allowedValueList != null && allowedValueList.length > 0) {
			Node list = new Node("allowedValueList");
			for (String value : allowedValueList) {
				Node valueNode = new Node("allowedValue");
				valueNode.setValue(value);
				list.addNode(valueNode);
			}
			stateVariable.addNode(list);
		}
		return stateVariable;
	}

	/**
	 * 创建SCPD文件，Service Control Protocol Definition。
	 * SCPD文件对服务进行了描述，定义了动作action，变量variable以及事件event。
	 * @return 返回 SCPD文件的XML内容
	 */
	public static String createScpdString() {
		// The root carries the UPnP service namespace and specVersion 1.0.
		Node scpdNode = new Node("scpd");
		scpdNode.setAttribute("xmlns", "urn:schemas-upnp-org:service-1-0");
		Node specVersionNode = new Node("specVersion");
		Node majorNode = new Node("major");
		majorNode.setValue("1");
		Node minorNode = new Node("minor");
		minorNode.setValue("0");
		specVersionNode.addNode(majorNode);
		specVersionNode.addNode(minorNode);
		scpdNode.addNode(specVersionNode);

		// actionList
		Node actionListNode = new Node("actionList");
		// 获取产品信息节点
		Node getProductInfo = new Node("action");
		Node getProductInfoNameNode = new Node("name");
		getProductInfoNameNode.setValue("GetProductInfo");
		getProductInfo.addNode(getProductInfoNameNode);
		// argumentList
		Node getProductInfoArgumentList = new Node("argumentList");
		// GetProductInfo takes CurrentURI as input and returns Products, each tied to a state
		// variable declared in the table below.
		getProductInfoArgumentList.addNode(createArgumentTag("CurrentURI",
				"in", "AVTransportURI"));
		getProductInfoArgumentList.addNode(createArgumentTag("Products", "out",
				"A_ARG_TYPE_Products"));
		getProductInfo.addNode(getProductInfoArgumentList);
		actionListNode.addNode(getProductInfo);
		// purchase节点
		Node purchase = new Node("action");
		Node purchaseNameNode = new Node("name");
		// The purchase action is published under the name Order, with eight input arguments and no
		// output.
		purchaseNameNode.setValue("Order");
		purchase.addNode(purchaseNameNode);
		// argumentList
		Node purchaseArgumentList = new Node("argumentList");
		purchaseArgumentList.addNode(createArgumentTag("Action", "in",
				"PurchaseAction"));
		purchaseArgumentList.addNode(createArgumentTag("ProductId", "in",
				"ProductId"));
		purchaseArgumentList.addNode(createArgumentTag("ServiceId", "in",
				"ServiceId"));
		purchaseArgumentList.addNode(createArgumentTag("ColumnId", "in",
				"ColumnId"));
		purchaseArgumentList.addNode(createArgumentTag("ContentId", "in",
				"ContentId"));
		purchaseArgumentList.addNode(createArgumentTag("PurchaseType", "in",
				"PurchaseType"));
		purchaseArgumentList.addNode(createArgumentTag("ContentType", "in",
				"ContentType"));
		purchaseArgumentList.addNode(createArgumentTag("AutoRenewal", "in",
				"AutoRenewal"));
		purchase.addNode(purchaseArgumentList);
		actionListNode.addNode(purchase);
		scpdNode.addNode(actionListNode);

		// Every relatedStateVariable used above has an entry here; IsFree, ProductPrice,
		// ExpireTime, RentalTerm and LimitedTimes are declared without any argument referring to
		// them.
		Node serviceStateTableNode = new Node("serviceStateTable");
		// 产品信息列表
		serviceStateTableNode.addNode(createStateVariableTag(
				"A_ARG_TYPE_Products", "string", "", null));
		// 动作类型
		String[] actionliv = { "1", "2", "3" };
		// Example: PurchaseAction becomes an int with defaultValue 1 and allowedValues 1, 2 and 3.
		serviceStateTableNode.addNode(createStateVariableTag("PurchaseAction",
				"int", "1", actionliv));
		// "AVTransportURI"
		serviceStateTableNode.addNode(createStateVariableTag("AVTransportURI",
				"string", "", null));
		// "ProductId", "ServiceId","ContentId", "ColumnId",
		serviceStateTableNode.addNode(createStateVariableTag("ProductId",
				"string", "", null));
		serviceStateTableNode.addNode(createStateVariableTag("ServiceId",
				"string", "", null));
		serviceStateTableNode.addNode(createStateVariableTag("ContentId",
				"string", "", null));
		serviceStateTableNode.addNode(createStateVariableTag("ColumnId",
				"string", "", null));
		// PurchaseType
		String[] purchasetypelist = { "0", "1", "2", "3" };
		serviceStateTableNode.addNode(createStateVariableTag("PurchaseType",
				"int", "0", purchasetypelist));
		// ContentType
		String[] contenttypelist = { "1", "2", "10", "14" };
		serviceStateTableNode.addNode(createStateVariableTag("ContentType",
				"int", "1", contenttypelist));
		// AutoRenewal
		serviceStateTableNode.addNode(createStateVariableTag("AutoRenewal",
				"boolean", "true", null));
		// IsFree
		serviceStateTableNode.addNode(createStateVariableTag("IsFree",
				"boolean", "false", null));
		// ProductPrice
		serviceStateTableNode.addNode(createStateVariableTag("ProductPrice",
				"dateTime", "", null));
		// ExpireTime
		serviceStateTableNode.addNode(createStateVariableTag("ExpireTime",
				"int", "", null));
		// RentalTerm
		serviceStateTableNode.addNode(createStateVariableTag("RentalTerm",
				"int", "", null));
		// LimitedTimes
		serviceStateTableNode.addNode(createStateVariableTag("LimitedTimes",
				"int", "", null));

		// The state table is appended after actionList, so it follows the action list in the
		// output.
		scpdNode.addNode(serviceStateTableNode);
		String conStr = "";
		conStr += "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		conStr += "\n";
		conStr += scpdNode.toString();
		return conStr;
	}

	/**
	 * True only for null or zero length; a whitespace-only string counts as non-empty.
	 */
	private static boolean isEmpty(CharSequence str) {
		if (str == null || str.length() == 0) {
			return true;
		} else {
			return false;
		}
	}

}
