/*
 * A serializable node for a multi-dimension tree index: each node holds a dimension id and member
 * id, and links to its parent, to a next-dimension node and to a same-level sibling, plus leaf
 * head/tail and other navigation links. A node can also carry a set of referenced nodes, a formula
 * and a lazily created data list. Parent links let getAllParentNode walk upward, and
 * getDimInfoBean turns that path into aligned lists of dimension ids and member ids. The add
 * methods and the data list accessors are synchronized on the node, so concurrent adds do not race
 * to create the collections; the other fields have plain, unlocked accessors.
 */
package kd.tmc.fpm.business.domain.model.index.node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 树节点结构
 *
 */
public class TreeNode implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 节点主键（1， 2，）
	 */
	private Long                id;

	/**
	 * 树节点名称(公司A-子公司, 国内)
	 */
	private String              name;

	/**
	 * Dimension id of this node; getDimInfoBean leaves out nodes where it is null.
	 */
	private Long                dimId;

	/**
	 * Member id within the dimension; toString prints it in preference to name when it is
	 * non-null.
	 */
	private Long                memId;

	/**
	 * 是否顶级节点
	 */
	private boolean             root;

	/**
	 * 父节点
	 */
	private TreeNode            parent;

	/**
	 * 下一个树节点维度（公司A,科目group）
	 */
	private TreeNode            next;

	/**
	 * 同级别兄弟节点
	 */
	private TreeNode            brother;

	/**
	 * 是否汇总节点
	 */
	private boolean             summary;

	/**
	 * 是否叶子节点
	 */
	private boolean             leaf;

	/**
	 * 引用节点
	 */
	private Set<TreeNode>       refNodes;

	/**
	 * 引用节点成员公式
	 */
	private String              formula;

	/**
	 * 节点数据
	 */
	private transient List<Object> dataList = null;

	/**
	 * 下一维度成员与树节点的映射
	 */
	private Map<Long, TreeNode> nextDimMemMap;

	/**
	 * 	是否虚拟节点
	 */
	private boolean virtual;

	/**
	 * 叶子节点头
	 */
	private TreeNode            leafHead;

	/**
	 * 叶子节点尾
	 */
	private TreeNode            leafTail;

	/**
	 * 顶层v节点
	 */
	private TreeNode            topVNode;

	/**
	 * 顶层同级别兄弟节点
	 */
	private TreeNode            topBrotherNode;

	/**
	 * 前一个维度的叶子节点
	 */
	private TreeNode            prevDimLeaf;

	/**
	 * Creates the set on first use with capacity 32; as a HashSet, adding a node already present
	 * changes nothing. Returning this allows chained calls.
	 */
	public synchronized TreeNode addRefNodes(TreeNode node) {

		if (refNodes == null) {
			refNodes = new HashSet<TreeNode>(32);
		}

		refNodes.add(node);

		return this;
	}

	/**
	 * Creates a LinkedList only on the first add, so nodes without data hold no list; duplicates
	 * are kept. Because dataList is transient, it is null again after deserialization, and this
	 * check covers that case too.
	 */
	public synchronized TreeNode addData(Object data) {

		if (dataList == null) {
			dataList = new LinkedList<Object>();
		}

		dataList.add(data);

		return this;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public void setName(String name) {
		this.name = name;
	}

	public Long getDimId() {
		return dimId;
	}

	public void setDimId(Long dimId) {
		this.dimId = dimId;
	}

	public Long getMemId() {
		return memId;
	}

	public void setMemId(Long memId) {
		this.memId = memId;
	}

	public TreeNode getParent() {
		return parent;
	}

	public void setParent(TreeNode parent) {
		this.parent = parent;
	}

	public TreeNode getNext() {
		return next;
	}

	public void setNext(TreeNode next) {
		this.next = next;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public Set<TreeNode> getRefNodes() {
		return refNodes;
	}

	public void setRefNodes(Set<TreeNode> refNodes) {
		this.refNodes = refNodes;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	/**
	 * Never returns null: an empty list is created and stored if none exists, so callers may add
	 * to the result directly. Only that creation runs under the node's lock, not later use of the
	 * returned list.
	 */
	synchronized
	public List<Object> getDataList() {
		if (dataList == null) {
			dataList = new LinkedList<Object>();
		}
		return dataList;
	}

	/**
	 * May store null; the next getDataList call then replaces it with a fresh empty list.
	 */
	synchronized
	public void setDataList(List<Object> dataList) {
		this.dataList = dataList;
	}

	public boolean isSummary() {
		return summary;
	}

	public void setSummary(boolean summary) {
		this.summary = summary;
	}

	public TreeNode getLeafHead() {
		return leafHead;
	}

	public void setLeafHead(TreeNode leafHead) {
		this.leafHead = leafHead;
	}

	public TreeNode getLeafTail() {
		return leafTail;
	}

	public void setLeafTail(TreeNode leafTail) {
		this.leafTail = leafTail;
	}

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

	public Map<Long, TreeNode> getNextDimMemMap() {
		return nextDimMemMap;
	}

	public void setNextDimMemMap(Map<Long, TreeNode> nextDimMemMap) {
		this.nextDimMemMap = nextDimMemMap;
	}

	public TreeNode getBrother() {
		return brother;
	}

	public void setBrother(TreeNode brother) {
		this.brother = brother;
	}

	public TreeNode getTopVNode() {
		return topVNode;
	}

	public void setTopVNode(TreeNode topVNode) {
		this.topVNode = topVNode;
	}

	public TreeNode getTopBrotherNode() {
		return topBrotherNode;
	}

	public void setTopBrotherNode(TreeNode topBrotherNode) {
		this.topBrotherNode = topBrotherNode;
	}

	public TreeNode getPrevDimLeaf() {
		return prevDimLeaf;
	}

	public void setPrevDimLeaf(TreeNode prevDimLeaf) {
		this.prevDimLeaf = prevDimLeaf;
	}

	@Override
	public String toString() {
		return (this.memId != null ? this.memId.toString() : this.name);
	}

	/**
	 * Builds index-aligned dimension and member lists from this node and then its parent,
	 * grandparent and so on. For each dimension only the nearest non-virtual node contributes.
	 * Example: a leaf with dimId 3 under a parent with dimId 3 and a grandparent with dimId 1
	 * gives dimensions [3, 1], and the member for 3 comes from the leaf.
	 */
	public DimensionInfoBean getDimInfoBean() {
	    DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
        List<Long> dimIdList = new ArrayList<>(6);
        List<Object> dimMemberIdList = new ArrayList<>(6);
        dimensionInfoBean.setDimensionIdList(dimIdList);
        dimensionInfoBean.setMemberIdList(dimMemberIdList);
        List<TreeNode> allParentNode = this.getAllParentNode();
        // This node goes first so that its own member wins over ancestors in the same dimension;
        // this needs getAllParentNode to return a mutable list.
        allParentNode.add(0,this);
        for (TreeNode treeNode : allParentNode) {
            if (treeNode.isVirtual() || treeNode.getDimId() == null) {
                continue;
            }

            // First occurrence wins, so each dimension appears once, and the member list stays
            // aligned with the dimension list.
            if (!dimIdList.contains(treeNode.getDimId())) {
                dimIdList.add(treeNode.getDimId());
                dimMemberIdList.add(treeNode.getMemId());
            }

        }
        return dimensionInfoBean;
	}

    /**
     * Returns a new list of ancestors, nearest parent first and the root last, without this node;
     * it is empty when there is no parent.
     */
    public List<TreeNode> getAllParentNode() {
        List<TreeNode> result = new ArrayList<>(16);
        getParentNode(this,result);
        return result;
    }

    /**
     * Recurses once per ancestor, so the call depth equals the node's depth in the tree.
     */
    private void getParentNode(TreeNode treeNode, List<TreeNode> outMemberList) {
        TreeNode parent = treeNode.getParent();
        if (parent != null) {
            outMemberList.add(parent);
            getParentNode(parent,outMemberList);
        } else {
            return;
        }
    }

}
