package kd.pmgt.pmdc.formplugin.directory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.host.HostView;
import kd.pmgt.pmdc.HostTestSupport;

class DocDirectoryListPluginTest extends HostTestSupport {
    @Test
    void openingBuildsTheLibraryTreeAndTheDirectoryGrid() {
        data("base.json");
        HostView view = list("pmdc_docdirectory");
        List<String> libraries = view.getTreeModel().getRoot().getChildren().stream().map(TreeNode::getText).collect(Collectors.toList());
        assertEquals("[跨江大桥资料库, 原始库]", libraries.toString());
        assertEquals(6, view.getModel().getEntryEntity("outtreeentryentity").size());
    }
}
