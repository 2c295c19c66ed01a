/*
 * Represents a user answer option in the dialog tree: its id, the sentence the user is to say,
 * optional media, and the device node that follows. The Element constructor reads a UserOption
 * element and builds the following device node, which in turn builds its own options, so one call
 * constructs the whole branch. The other constructors assemble an option from values or copy one
 * while replacing its successor.
 */
package com.velbetec.speechtrainer.unit;

import com.velbetec.speechtrainer.managers.Media;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DialogNodeUserSide
{
	public final int NodeId;
	public final int UserSentenceId;
	public final Media NodeMedia;
	public final DialogNodeDeviceSide NextDeviceSide;

	public DialogNodeUserSide(int nodeId,
							  int userSentenceId,
							  String unitPath,
							  String nativeSpeakerVideo,
							  String nativeSpeakerVideoStartSnapshot,
							  String nativeSpeakerVideoEndSnapshot,
							  String nativeSpeakerImage,
							  String nativeSpeakerAudio,
							  DialogNodeDeviceSide next)
	{
		this(nodeId,
			 userSentenceId,
			 Media.createMedia(unitPath, nativeSpeakerVideo, nativeSpeakerVideoStartSnapshot, nativeSpeakerVideoEndSnapshot, nativeSpeakerImage, nativeSpeakerAudio),
			 next);
	}

	public DialogNodeUserSide(int nodeId, int userSentenceId, Media nodeMedia, DialogNodeDeviceSide next)
	{
		NodeId = nodeId;
		UserSentenceId = userSentenceId;
		NodeMedia = nodeMedia;
		NextDeviceSide = next;
	}

	/**
	 * Shares id, sentence and media with the given option; only the next device node changes.
	 */
	public DialogNodeUserSide(DialogNodeUserSide node, DialogNodeDeviceSide next)
	{
		NodeId = node.NodeId;
		UserSentenceId = node.UserSentenceId;
		NodeMedia = node.NodeMedia;
		NextDeviceSide = next;
	}

	public DialogNodeUserSide(Element node, String unitPath)
	{
		// optionNodeId and sentenceStringId are required: a missing attribute throws
		// NullPointerException and a non-numeric one NumberFormatException.
		NodeId = Integer.parseInt(node.getAttributes().getNamedItem("optionNodeId").getNodeValue());
		UserSentenceId = Integer.parseInt(node.getAttributes().getNamedItem("sentenceStringId").getNodeValue());

		String nativeSpeakerVideo = DialogNodeDeviceSide.getNullableAttributeValue(node.getAttributes(), "video", null);
		String nativeSpeakerAudio = DialogNodeDeviceSide.getNullableAttributeValue(node.getAttributes(), "audio", null);
		String nativeSpeakerImage = DialogNodeDeviceSide.getNullableAttributeValue(node.getAttributes(), "image", null);

		// As on device nodes, the short snapshot names take precedence over the longer ones.
		String nativeSpeakerVideoStartSnapshot = DialogNodeDeviceSide.getNullableAttributeValue(node.getAttributes(), "startSnapshot", "videoStartSnapshot");
		String nativeSpeakerVideoEndSnapshot = DialogNodeDeviceSide.getNullableAttributeValue(node.getAttributes(), "endSnapshot", "videoEndSnapshot");
		NodeMedia = Media.createMedia(unitPath, nativeSpeakerVideo, nativeSpeakerVideoStartSnapshot, nativeSpeakerVideoEndSnapshot, nativeSpeakerImage, nativeSpeakerAudio);

		NodeList children = node.getChildNodes();
		NextDeviceSide = createChildNode(unitPath, children);
	}

	/**
	 * Only the first NextDeviceSideNode child is used; later ones are ignored, and none leaves
	 * this option without a successor.
	 */
	protected DialogNodeDeviceSide createChildNode(String folderPath, NodeList children) {
		DialogNodeDeviceSide nextDeviceSide = null;
		for (int i = 0; i < children.getLength(); i++)
		{
			Node childNode = children.item(i);
			if (childNode instanceof Element && childNode.getNodeName().equals("NextDeviceSideNode"))
			{
				nextDeviceSide = new DialogNodeDeviceSide((Element)childNode, folderPath);
				break;
			}
		}
		return nextDeviceSide;
	}

	public boolean isLastUserDialogNode()
	{
		// An option is last when no device node follows or that node offers no options;
		// getUserSideLeafNodes relies on this to stop recursing.
		return NextDeviceSide == null || NextDeviceSide.UserOptions == null || NextDeviceSide.UserOptions.length == 0;
	}

	@Override
	public String toString()
	{
		return String.format("DialogNodeUserSide of node ID %d, and string ID %d, and Media %s", NodeId, UserSentenceId, NodeMedia);
	}
}
