package com.ralbelor.shruti.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import com.ralbelor.shruti.procedure.ProcedurePage;
import com.ralbelor.shruti.procedure.ProcedureParseException;
import com.ralbelor.shruti.procedure.UnSupportedElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Procedure {
	public static final String TAG = "Procedure";
	private Uri instanceUri;

	/** Title of the procedure. */
	public String title;

	/** Author of the procedure. */
	public String author;

	/** Index of the group to which the instance belongs. */
	public int groupId;

	/** Pages of the instance. */
	public ProcedurePage[] pages;
	public List<ProcedurePage> hiddenPages;

	/** Pages indexed by their id. */
	private HashMap<Integer, ProcedurePage> pagesById;
	
	/**
	 * Hidden pages are kept apart from pages and the id cache, even if unsupported. Unsupported
	 * visible elements are dropped.
	 */
	private void addPages(Context context, ArrayList<ProcedurePage> pageList, JSONArray questArray) throws JSONException, ProcedureParseException {
		for (int i = 0; i < questArray.length(); i++) {
			JSONObject question = questArray.getJSONObject(i);
			ProcedurePage page = new ProcedurePage(context, this, null, question);
			if (page.element.isHidden) {
				hiddenPages.add(page);
			}
			else if (page.element instanceof UnSupportedElement) {
				//do nothing
			}
			else {
				pageList.add(page);
			}
		}		
	}

	/**
	 * Constructs the procedure from the JSON question array of an instance.
	 * 
	 * @throws ProcedureParseException
	 *             If the JSON format is not recognized.
	 */
	@SuppressLint("UseSparseArrays")
	public Procedure(Context context, Uri caseUri, String title,
			String patientId, int groupId, JSONArray contents)
			throws ProcedureParseException {
				
		try {
			this.instanceUri = caseUri;
			this.title = title;
			// The author field carries the patient id passed in.
			this.author = patientId;
			this.groupId = groupId;
			ArrayList<ProcedurePage> pageArray = new ArrayList<ProcedurePage>(
					contents.length() * 2);
			
			hiddenPages = new ArrayList<ProcedurePage>();
			
			addPages(context, pageArray, contents);

			// Copy the page array into this.pages
			this.pages = pageArray.toArray(new ProcedurePage[pageArray.size()]);

		} catch (JSONException e) {
			throw new ProcedureParseException(e);
		}

		// Build the page cache
		pagesById = new HashMap<Integer, ProcedurePage>(pages.length);
		for (ProcedurePage page : pages)
			cachePageId(page);
	}

	/**
	 * Build the page cache.
	 * 
	 * @param page
	 *            This page's children are added recursively to the page cache.
	 */
	private void cachePageId(ProcedurePage page) {
		pagesById.put(page.element.id, page);
		if (page.branchings != null)
			for (ProcedurePage[] children : page.branchings.values())
				for (ProcedurePage child : children)
					cachePageId(child);
	}

	/**
	 * Returns the instance ID from the URI given in the constructor.
	 * 
	 * @return The numerical instance ID.
	 */
	public int getId() {
		// Throws NumberFormatException when the URI's last segment is not an integer.
		return Integer.parseInt(instanceUri.getLastPathSegment());
	}

	/**
	 * Returns a given page by ID.
	 * 
	 * @param id
	 *            The ID of the page to retrieve.
	 * @return The corresponding page.
	 */
	public ProcedurePage getPage(int id) {
		return pagesById.get(id);
	}

	/**
	 * Returns the index of the topmost parent of the page with the given ID.
	 * 
	 * @param id
	 *            The page of which the topmost parent index is needed.
	 * @return The index in the pages array.
	 */
	public int topIndexOf(int id) {
		// Walks parents to the root. Returns -1 for an unknown id or a root that is not a
		// top-level page.
		ProcedurePage top = pagesById.get(id);
		while (top != null && top.parent != null)
			top = top.parent;
		if (top != null)
			for (int i = 0; i < pages.length; ++i)
				if (pages[i] == top)
					return i;
		return -1;
	}
	
	/**
	 * Returns the id of the first page.
	 */
	public int getFirstId() {
		// Assumes at least one visible page. An empty procedure throws here.
		return pages[0].element.id;
	}

	/**
	 * Returns how many pages there are in the instance.
	 * 
	 * @return The number of pages.
	 */
	public int getPageCount() {
		return pages.length;
	}

	public JSONObject contentsToJSON(boolean includeQuestions) {
		try {
			JSONObject root = new JSONObject();
			root.put("title", title);
			root.put("author", author);
			root.put("group_id", groupId);

			if (includeQuestions == true) {
				JSONArray array = new JSONArray();

				// Order follows HashMap iteration, not page order. Elements returning null are
				// skipped, and hidden pages are appended after.
				for (ProcedurePage page : pagesById.values()) {
					JSONObject json = page.element.contentsToJSON();
					if (json != null) {
						array.put(json);
					}
				}
				
				if (hiddenPages != null) {
					for(ProcedurePage page : hiddenPages) {
						JSONObject json = page.element.contentsToJSON();
						if (json != null) {
							array.put(json);
						}
					}
				}
				root.put("questions", array);
			}
			return root;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public void contentsFromJSON(JSONObject o) throws ProcedureParseException {
		try {
			// title, author and group_id are required, while questions are optional.
			title = o.getString("title");
			author = o.getString("author");
			groupId = o.getInt("group_id");

			JSONArray questions = o.optJSONArray("questions");
			for (int i = 0; questions != null && i < questions.length(); ++i) {
				JSONObject q = questions.getJSONObject(i);

				// Only ids found in pagesById are restored. Other entries, including hidden pages,
				// are skipped without error.
				ProcedurePage page = getPage(q.getInt("id"));
				if (page != null) {
					page.element.contentsFromJSON(q);
				}
			}
		} catch (JSONException e) {
			throw new ProcedureParseException(e);
		}
	}
}
