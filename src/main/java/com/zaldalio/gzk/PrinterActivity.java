/*
 * Lets the user pick a Bluetooth printer and connect to it. Bonded devices fill the upper list,
 * and devices found by discovery fill the lower list through a broadcast receiver. Tapping a found
 * device bonds with it, moves it to the upper list and connects. The adapter of the upper list
 * holds the address of the connected printer, which decides whether a tap connects or disconnects.
 * When a Barcode extra was passed in, a successful connection hands it to the print flow and
 * closes this screen.
 */
package com.zaldalio.gzk;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.adapter.PrintAdapter;
import com.zaldalio.gzk.bean.PrintBean;
import com.zaldalio.gzk.dialog.ConfirmDialog;
import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.printer.Barcode;
import com.zaldalio.gzk.printer.PInterface;
import com.zaldalio.gzk.util.ToastUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PrinterActivity extends BaseActivity implements View.OnClickListener {
	private List<PrintBean> mConnectList = new ArrayList<PrintBean>();
	private List<PrintBean> mScanList = new ArrayList<PrintBean>();
	private TextView scanTV;
	private PrintAdapter connectAdapter;
	private PrintAdapter scanAdapter;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Barcode passed in under the "BARCODE" extra; when non-null, a successful connect goes
	 * straight on to printing and finishes this activity.
	 */
	private Barcode tag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_printer);
		tag = (Barcode) getIntent().getSerializableExtra("BARCODE");
		initHead();
		initView();
		// mBluetoothAdapter is only assigned inside getDeviceList, which initView runs, so this
		// check must come after initView or it would always see null.
		if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
			openBluetooth();
		}
	}

	private void initHead() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.connect_printer));
		findViewById(R.id.back).setOnClickListener(this);
		Button rightBtn = (Button) findViewById(R.id.rightBtn);
		rightBtn.setText(getString(R.string.refresh));
		rightBtn.setOnClickListener(this);
		rightBtn.setVisibility(View.VISIBLE);
	}

	private void initView() {
		scanTV = (TextView) findViewById(R.id.scan);
		scanTV.setOnClickListener(this);
		ListView connectLV = (ListView) findViewById(R.id.connected_list);
		connectAdapter = new PrintAdapter(this, mConnectList);
		connectLV.setAdapter(connectAdapter);
		connectLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PrintBean tmp = mConnectList.get(position);
				if (tmp != null) {
					// The connect adapter's current address marks the connected printer: tapping a
					// different row connects to it, while tapping the connected row disconnects
					// and clears the mark to an empty string.
					if (!connectAdapter.getCurrentAddr().equals(tmp.address)) {
						connectPrinter(position, tmp.address);
					} else {
						PInterface.getInstance().disconnectPrinter();
						connectAdapter.setCurrentAddr("");
						connectAdapter.notifyDataSetChanged();
						ToastUtil.showToast(getString(R.string.disconnect));
					}
				}
			}
		});

		ListView scanLV = (ListView) findViewById(R.id.my_list);
		scanAdapter = new PrintAdapter(this, mScanList);
		scanLV.setAdapter(scanAdapter);
		scanLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Discovery is cancelled before bonding, because an ongoing scan competes with the
				// pairing and connection that follow.
				if (mBluetoothAdapter.isDiscovering()) {
					mBluetoothAdapter.cancelDiscovery();
				}
				PrintBean tmp = mScanList.get(position);
				if (tmp != null) {
					pair(tmp);
				}
			}
		});
		// Order matters: getDeviceList registers the receiver and obtains the Bluetooth adapter
		// that discoveryDevice then uses to start scanning.
		getDeviceList();
		discoveryDevice();
	}

	/**
	 * Shows a non-cancelable progress dialog and lets RequestHelper connect; the callback's data
	 * is cast to Boolean, so it must report a Boolean result. Both outcomes cancel the dialog
	 * before anything else.
	 */
	private void connectPrinter(final int position, final String addr) {
		final Dialog dialog = DialogUtil.createIndeterminateProgressDialog(this, getString(R.string.connecting_printer), false);
		dialog.show();
		RequestHelper.connectPrinter(PrinterActivity.this, position, addr, new ServerClient.ExcuteFinish() {

			@Override
			public void onFinished(Object data) {
				dialog.cancel();
				boolean ret = (Boolean) data;
				if (ret) {
					connectAdapter.setCurrentAddr(addr);
					connectAdapter.notifyDataSetChanged();
					if (tag != null) {
						PInterface.startProgressDialogActivity(PrinterActivity.this, tag);
						PrinterActivity.this.finish();
					}
				} else {
					ToastUtil.showToast(getString(R.string.connect_error));
				}
			}

			@Override
			public void onFailed() {
				dialog.cancel();
				ToastUtil.showToast(getString(R.string.connect_error));
			}
		});
	}

	/**
	 * createBond is reached through reflection and only when the device is unbonded; a true return
	 * means bonding started. In both the new-bond and already-bonded cases the bean is appended to
	 * the connected list, so its position is size - 1 (for example index 2 after two paired
	 * printers). Any reflection or Bluetooth exception is only printed.
	 */
	private void pair(PrintBean bean) {
		BluetoothDevice btDev = mBluetoothAdapter.getRemoteDevice(bean.address);
		Boolean returnValue = false;
		try {
			if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
				Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
				returnValue = (Boolean) createBondMethod.invoke(btDev);
				if (returnValue) {
					addConnBean(bean);
					removeScanBean(bean);
					connectPrinter(mConnectList.size() - 1, bean.address);
				} else {
					ToastUtil.showToast(getString(R.string.pair_error));
				}
			} else if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
				addConnBean(bean);
				removeScanBean(bean);
				connectPrinter(mConnectList.size() - 1, bean.address);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The scan list is emptied first so each scan starts fresh. The label reads "scanning" until
	 * discovery cannot start, no adapter exists, or the receiver sees discovery finish; then it
	 * shows the rescan text, which re-enables tapping it.
	 */
	private void discoveryDevice() {
		scanTV.setText(getString(R.string.scanning));
		mScanList.clear();
		scanAdapter.notifyDataSetChanged();
		if (mBluetoothAdapter == null) {
			scanTV.setText(getString(R.string.rescan));
			return;
		}
		if (mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
		if (!mBluetoothAdapter.startDiscovery()) {
			scanTV.setText(getString(R.string.rescan));
		}
	}

	/**
	 * Rebuilds the connected list from the system's bonded devices and registers the receiver for
	 * found-device and discovery-finished broadcasts. Without an adapter the list stays empty and
	 * is redrawn.
	 */
	protected void getDeviceList() {
		mConnectList.clear();
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(mFindBlueToothReceiver, filter);
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mFindBlueToothReceiver, filter);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			connectAdapter.notifyDataSetChanged();
			return;
		}
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				PrintBean tmp = new PrintBean();
				tmp.name = device.getName();
				tmp.address = device.getAddress();
				addConnBean(tmp);
			}
		}
	}

	private final BroadcastReceiver mFindBlueToothReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Devices that are already bonded are skipped here because getDeviceList already
				// lists them in the connected list.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					PrintBean tmp = new PrintBean();
					tmp.name = device.getName();
					tmp.address = device.getAddress();
					addScanBean(tmp);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				scanTV.setText(getString(R.string.rescan));
			}
		}
	};

	/**
	 * Offers to open the system Bluetooth settings instead of enabling Bluetooth directly;
	 * cancelling does nothing.
	 */
	private void openBluetooth() {
		ConfirmDialog cd = new ConfirmDialog(this, getString(R.string.open_blutooch), getString(R.string.blutooch_desc), getString(R.string.cancel),
				getString(R.string.confirm));
		cd.setConfirmListener(new ConfirmDialog.ConfirmListener() {

			@Override
			public void onConfirmListener() {
				Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
				PrinterActivity.this.startActivity(intent);
			}

			@Override
			public void onCancelListener() {

			}
		});
		cd.show();
	}

	private void addConnBean(PrintBean tmp) {
		mConnectList.add(tmp);
		connectAdapter.notifyDataSetChanged();
	}

	private void removeScanBean(PrintBean tmp) {
		mScanList.remove(tmp);
		scanAdapter.notifyDataSetChanged();
	}

	/**
	 * Drops a found device whose address is already in the scan list, since discovery can report
	 * the same device more than once.
	 */
	private void addScanBean(PrintBean tmp) {
		boolean canAdd = true;
		for (PrintBean bean : mScanList) {
			if (bean.address.equals(tmp.address)) {
				canAdd = false;
			}
		}
		if (canAdd) {
			mScanList.add(tmp);
			scanAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.rightBtn:
			getDeviceList();
			discoveryDevice();
			break;
		case R.id.scan:
			// The rescan check accepts both the literal text and the localized rescan string, so a
			// scan can only be restarted once the previous one has ended.
			if (scanTV.getText().equals("重新扫描") || scanTV.getText().equals(getString(R.string.rescan))) {
				discoveryDevice();
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver registered in getDeviceList is released here, and any scan still running is
		// stopped so it does not outlive the screen.
		unregisterReceiver(mFindBlueToothReceiver);
		if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
	}
}
