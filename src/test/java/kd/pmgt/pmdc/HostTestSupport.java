/*
 * Shared steps of the plug-in tests: each test starts from an empty host stand-in, loads data files
 * from src/test/resources/data (base.json is the common set: users, orgs, grants, the original
 * library and one project library with directories), and opens forms as the platform would.
 */
package kd.pmgt.pmdc;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class HostTestSupport {
    @BeforeEach
    void resetHost() {
        Host.reset();
    }

    protected static void data(String... files) {
        for (String file : files) {
            try {
                Host.load("data/" + file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    protected static ListShowParameter listParameter(String formId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }

    protected static HostView list(String formId) {
        return Host.open(listParameter(formId));
    }

    protected static HostView bill(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return Host.open(parameter);
    }

    protected static FormShowParameter formParameter(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }

    protected static DynamicObject stored(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }
}
