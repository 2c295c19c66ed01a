/*
 * Represents a device turn in a branching dialog tree: the subtitles it plays, its media, and the
 * user options that answer it. Each option may lead to another device node. The Element
 * constructor builds the whole subtree from XML, recursing through DialogNodeUserSide, which
 * builds the following device node from its own child element. The copy constructor reuses
 * sentences and media but swaps in new options. getUserSideLeafNodes walks the tree to collect the
 * options after which the dialog ends.
 */
package com.velbetec.speechtrainer.unit;

import com.velbetec.speechtrainer.managers.Media;
import com.velbetec.speechtrainer.unit.builders.Builder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DialogNodeDeviceSide
{
	public final Subtitle[] DeviceSentences;
	public final Media NodeMedia;
	public final DialogNodeUserSide[] UserOptions;

	/**
	 * Shares the given node's subtitle array and media rather than copying them; only the options
	 * change.
	 */
	public DialogNodeDeviceSide(DialogNodeDeviceSide node, DialogNodeUserSide[] userOptions)
	{
		DeviceSentences = node.DeviceSentences;
		NodeMedia = node.NodeMedia;
		UserOptions = userOptions;
	}

	public DialogNodeDeviceSide(Subtitle[] deviceSentences, String unitPath, String video, String audio, String image, String videoStartSnapshot, String videoEndSnapshot, DialogNodeUserSide[] userOptions)
	{
		DeviceSentences = deviceSentences;
		NodeMedia = Media.createMedia(unitPath, video, videoStartSnapshot, videoEndSnapshot, image, audio);
		UserOptions = userOptions;
	}

	public DialogNodeDeviceSide(Element node, String folderPath)
	{
		NamedNodeMap attributes = node.getAttributes();
		DeviceSentences = getSubtitles(attributes, folderPath);

		String video = getNullableAttributeValue(attributes, "video", null);
		String audio = getNullableAttributeValue(attributes, "audio", null);
		String image = getNullableAttributeValue(attributes, "image", null);

		// The short attribute name wins; the longer name is read only when the short one is
		// absent.
		String videoStartSnapshot = getNullableAttributeValue(attributes, "startSnapshot", "videoStartSnapshot");
		String videoEndSnapshot = getNullableAttributeValue(attributes, "endSnapshot", "videoEndSnapshot");
		NodeMedia = Media.createMedia(folderPath, video, videoStartSnapshot, videoEndSnapshot, image, audio);

		ArrayList<DialogNodeUserSide> userOptions = new ArrayList<>();
		NodeList children = node.getChildNodes();
		// Only direct children are visited here; deeper levels are reached through the recursion
		// in DialogNodeUserSide.
		for (int i = 0; i < children.getLength(); i++)
		{
			Node childNode = children.item(i);
			onChildNode(folderPath, userOptions, childNode);
		}

		UserOptions = userOptions.toArray(new DialogNodeUserSide[0]);
	}

	/**
	 * Only UserOption elements become options, and text and other nodes are skipped; protected so
	 * a subclass can handle further child kinds.
	 */
	protected void onChildNode(String folderPath, ArrayList<DialogNodeUserSide> userOptions, Node childNode) {
		if (childNode instanceof Element && childNode.getNodeName().equals("UserOption"))
		{
			userOptions.add(new DialogNodeUserSide((Element)childNode, folderPath));
		}
	}

	private Subtitle[] getSubtitles(NamedNodeMap attributes, String folderPath) {
		ArrayList<Subtitle> subs = new ArrayList<>();

		// sentenceStringId takes precedence over sentenceStringFile: it yields one subtitle with
		// speaker index 1 at offset 0, an id of 0 or below yields none, and a non-numeric value
		// throws NumberFormatException out of the constructor.
		if (attributes.getNamedItem("sentenceStringId") != null)
		{
			int sentenceId = Integer.parseInt(attributes.getNamedItem("sentenceStringId").getNodeValue());
			if (sentenceId > 0) {
				subs.add(new Subtitle(sentenceId, 1, 0));
			}
		}
		else if (attributes.getNamedItem("sentenceStringFile") != null)
		{
			try {
				String file = attributes.getNamedItem("sentenceStringFile").getNodeValue();
				// The file is parsed as listening-dialog XML and only its subtitles are kept; read
				// or parse failures print a stack trace and leave the node without subtitles.
				String subtitles = Builder.readTextFromStorage(folderPath, file);
				if (subtitles != null) {
					ListeningDialog listen = new ListeningDialog(folderPath, subtitles);
					for (Subtitle sub : listen.Subtitles) {
						subs.add(sub);
					}
				}
			} catch (DOMException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}

		return subs.toArray(new Subtitle[0]);
	}

	public Set<DialogNodeUserSide> getUserSideLeafNodes() {
		return getUserSideLeafNodes(this);
	}

	/**
	 * Returns null only when the node or its options are null, and each option that ends the
	 * dialog is added while others are followed. A non-last option always has a next node with
	 * options, so the recursive result is never null here. Example: options A (ending) and B,
	 * whose next node offers C and D, give {A, C, D}.
	 */
	private Set<DialogNodeUserSide> getUserSideLeafNodes(DialogNodeDeviceSide deviceNode){
		Set<DialogNodeUserSide> userNodes = null;
		if (deviceNode != null && deviceNode.UserOptions != null) {
			userNodes = new HashSet<>();
			for (DialogNodeUserSide userDialog : deviceNode.UserOptions) {
				if (userDialog.isLastUserDialogNode()) {
					userNodes.add(userDialog);
				} else {
					userNodes.addAll(getUserSideLeafNodes(userDialog.NextDeviceSide));
				}
			}
		}
		return userNodes;
	}

	@Override
	public String toString()
	{
		return String.format("DialogNodeDeviceSide with NodeMedia %s", NodeMedia == null ? "NULL" : NodeMedia.toString());
	}

	/**
	 * Returns the named attribute's value, else the alternate's, else null; passing null as the
	 * alternate stops the recursion after one level.
	 */
	static String getNullableAttributeValue(NamedNodeMap attributes, String name, String altName)
	{
		String value = null;
		Node attr = attributes.getNamedItem(name);
		if (attr != null)
			value = attr.getNodeValue();
		else if (altName != null)
			value = getNullableAttributeValue(attributes, altName, null);
		return value;
	}
}
